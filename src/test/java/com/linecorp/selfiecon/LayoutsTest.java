package com.linecorp.selfiecon;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Every layout the program inflates holds the views its code finds, of the class the code casts
 * them to. Each entry: "layout id=Class ..."; "=Class" is the root, "id=Class^Parent" also checks
 * the parent the code casts the view's LayoutParams for. Short names are android.widget or
 * android.view classes.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private static final String W = "com.linecorp.selfiecon.widget.";

    private static final String[] LAYOUTS = {
        "camera_filter_icon_layout image=View selected=View offText=TextView numText=TextView^RelativeLayout",
        "custom_toast toast_text_view=TextView toast_icon=ImageView",
        "custom_toast_landscaped toast_text_view=TextView toast_icon=ImageView",
        "detail_fragment detail_list_view=ListView detail_main_back_button=View detail_main_camera_button=View"
                + " detail_main_edit_button=View detail_main_delete_button=ImageView",
        "detail_layout detail_fragment_container=ViewGroup detail_top_button=View detail_share_fragment_container=ViewGroup",
        "detail_list_header_item detail_list_header_text=TextView",
        "detail_list_main_item detail_main_sticker_image_view=" + W + "StickerImageView detail_main_sns_button=ImageView"
                + " detail_main_favorite_button=ImageView",
        "detail_list_main_item_from_line detail_main_sticker_image_view=" + W + "StickerImageView"
                + " detail_main_favorite_button=ImageView detail_main_send_button=TextView",
        "detail_network_error_layout network_retry_button=View",
        "detail_share_layout double_scroll_layout=" + W + "DoubleScrollLayout detail_share_scroll_view=ScrollView"
                + " detail_share_inner_layout=View^" + W + "DoubleScrollLayout detail_share_background=View"
                + " detail_share_icon_layout=LinearLayout",
        "detail_share_sub_item detail_share_item_image=ImageView detail_share_item_text=TextView",
        "main_layout proto_main_viewpager=com.linecorp.selfiecon.main.MainViewPager proto_main_tab_layout=View"
                + " proto_main_tab_view=" + W + "SlidingTabLayout main_top_button=View main_top_select_layout=View"
                + " main_top_favorite_button=ImageView^RelativeLayout main_top_save_button=ImageView"
                + " main_top_delete_button=ImageView main_top_select_count_text=TextView main_dim_view=View"
                + " main_send_to_line_preview_layout=com.linecorp.selfiecon.main.SendToLinePreview"
                + " gallery_send_preview_layout=View^FrameLayout gallery_send_detail=View"
                + " gallery_send_sticker_image=ImageView gallery_send_text=TextView gallery_sending_progress=ProgressBar",
        "main_settings_general_layout settings_general_migration_item=View settings_general_noti_check_box=ImageView"
                + " settings_general_line_auth_check_box=ImageView main_settings_general_back_button=View"
                + " settings_general_migration_button=TextView",
        "main_settings_layout main_settings_scroll_view=ScrollView main_settings_linear_layout=LinearLayout"
                + " main_settings_notice=View main_settings_version=View main_settings_appraisal=View"
                + " main_settings_terms_of_use=View main_settings_privacy_policy=View"
                + " main_settings_open_source_license=View main_settings_special_thanks=View main_settings_general=View"
                + " main_settings_line=View main_settings_aillis=View main_settings_b612=View"
                + " main_settings_version_code=TextView main_settings_debug_info=View main_settings_new_notice=View"
                + " main_settings_new_version=View",
        "main_settings_open_source_license_layout main_settings_title_back_button=View open_source_license_text=TextView",
        "main_sticker_fragment proto_main_fragment_list=" + W + "QuickReturnListView"
                + " main_sticker_fragment_progress=" + W + "ProgressWheel network_retry_button=View"
                + " main_network_error_layout=View",
        "main_sticker_list_sub_item proto_main_fragment_list_sub_item_image_view=ImageView^RelativeLayout"
                + " main_fragment_list_sub_item_check_box=View main_sticker_list_sub_item_point=View",
        "main_sticker_set_banner_item main_sticker_set_banner_image_view=ImageView"
                + " main_sticker_set_banner_text_view=TextView main_sticker_set_banner_bg_view=View"
                + " main_sticker_set_sub_item_new=View",
        "main_sticker_set_list_sub_item main_sticker_set_list_sub_item_image_view=ImageView"
                + " main_sticker_set_list_sub_item_text_view=TextView main_sticker_set_sub_item_new=View",
        "main_tab_horizontal_list_item proto_main_tab_item_image_view=ImageView main_tab_item_new=View",
        "migration_layout migration_next_time_button=Button migration_retry_button=Button"
                + " migration_progress=" + W + "CustomCountProgress migration_text=TextView migration_dim_view=View",
        "null_item",
        "sb__template sb__text=TextView sb__action=TextView",
        "sb_progress__template sb__text=TextView sb__action=TextView sb_progressbar=ProgressBar",
        "selfie_cancelable_progress_dialog cancelable_progress_cancel_btn=View",
        "selfie_custom_alert_dialog_layout title=TextView content=" + W + "LeftAlignIfMultilineTextView^LinearLayout"
                + " button_positive=Button^RelativeLayout button_negative=Button",
        "selfie_intro intro_image_view=ImageView intro_terms_text_view=TextView intro_privacy_text_view=TextView"
                + " intro_start_layer=View",
        "selfie_line_friends_list_header =ViewGroup line_friends_list_header_title=TextView"
                + " line_friends_list_fold_button=ImageView line_friends_list_edit_button=ImageView^RelativeLayout"
                + " line_friends_list_edit_divider=View",
        "selfie_line_friends_list_item line_friends_list_profile_imageview=ImageView"
                + " line_friends_list_profile_wheel_imageview=ImageView line_friends_list_profile_textview=TextView"
                + " line_friends_list_line_icon=ImageView line_friends_list_send_button=" + W + "AutoResizeTextView",
        "selfie_share_to_timeline_layout timeline_root_view=View timeline_edit_view=" + W + "BackKeyDetectableEditText"
                + " timeline_post_text_count=TextView timeline_post_image=ImageView timeline_post=TextView",
        "selfie_splash_layout",
        "selfie_sticker_edit_balloon_list_item balloon_item_img=ImageView balloon_item_img_selected_icon=ImageView",
        "selfiecon_camera_activity camera_take_fragment_container=ViewGroup gallery_fragment_container=ViewGroup",
        "selfiecon_camera_gallery_history_list_item take_gallery_history_item_image=ImageView^FrameLayout"
                + " take_gallery_history_item_dim_view=View take_gallery_history_item_trash=ImageView",
        "selfiecon_camera_gallery_history_title_item take_gallery_history_btn_edit=TextView"
                + " take_gallery_history_btn_ok=TextView",
        "selfiecon_camera_gallery_layout2 =" + W + "DoubleScrollLayout take_gallery_listview=ListView"
                + " gallery_inner_layout=View^" + W + "DoubleScrollLayout gallery_background=View"
                + " take_gallery_dim_photo=View",
        "selfiecon_camera_gallery_photo_list_sub_item take_gallery_photo_item_image=ImageView"
                + " take_gallery_photo_item_more_layout=View",
        "selfiecon_camera_gallery_photo_title_item",
        "selfiecon_camera_headshot_list_item headshot_item_img=ImageView headshot_left_view=View headshot_right_view=View",
        "selfiecon_camera_sticker_pager_fragment camera_sticker_viewpager=" + W + "animateviewpager.AnimateViewPager"
                + " camera_top_back_button=View camera_top_save_layout=View camera_top_save_icon=ImageView"
                + " camera_top_save_text=TextView take_camera_top_ok_progress=ProgressBar"
                + " camera_sticker_top_disable_view=View",
        "selfiecon_camera_sticker_pager_item =RelativeLayout camera_sticker_thumb=ImageView",
        "selfiecon_camera_take_fragment take_top_buttons_layout=View take_top_preview_layout=View"
                + " take_color_adjust_layout=View take_bottom_btn_layout=View"
                + " take_bottom_headshot_shape_layout=View^RelativeLayout"
                + " take_bottom_headshot_shape_dynamic_layout=View^RelativeLayout brightness_seekbar=SeekBar"
                + " take_bottom_headshot_hair_list=" + W + "hlistview.HListView"
                + " take_bottom_headshot_face_list=" + W + "hlistview.HListView take_bottom_headshot_show_button=View"
                + " take_btn_gallery=Button take_btn_shoot=Button take_btn_next=Button take_btn_ok=Button"
                + " take_btn_filter=" + W + "FilterIconView take_camera_center_preview_layout=View"
                + " take_camera_focus_image_view=ImageView^RelativeLayout"
                + " take_camera_focus_failed_image_view=ImageView^RelativeLayout"
                + " take_camera_surface_view=android.opengl.GLSurfaceView surface_hide_view=View"
                + " take_camera_face_mask_image_view=com.linecorp.selfiecon.camera.view.CameraFaceMaskView"
                + " take_confirm_image_view=com.linecorp.selfiecon.camera.view.CameraConfirmImageView"
                + " take_camera_loading_layout=View take_touch_blocking_view=View camera_top_back_button=View"
                + " take_switch_btn=View camera_sticker_thumb=ImageView",
        "selfiecon_sticker_edit_layout edit_root_layout=View edit_layout=RelativeLayout edit_dim_image=View"
                + " edit_center_layout=View^RelativeLayout edit_balloon_selection_layout=View^RelativeLayout"
                + " edit_more_btn=ImageButton edit_done_button_layout=View edit_done_button=TextView"
                + " edit_done_button_prefix_icon=ImageView edit_sticker_layout=com.linecorp.selfiecon.edit.sticker.StickerView"
                + " edit_sticker_size_layout=View edit_balloon_list=" + W + "HorizontalListView"
                + " edit_balloon_divider=View take_bg_headshot_layer_top_btn=ImageButton"
                + " edit_preview_minimap=com.linecorp.selfiecon.edit.view.StickerEditPreviewMinimap^RelativeLayout"
                + " dummy_animation_view=View send_to_line_btn=View send_to_line_direct_btn=View"
                + " detail_main_send_button=TextView edit_share_fragment_container=ViewGroup",
        "selfiecon_sticker_edit_menu edit_icon_favorite=ImageView edit_menu_favorite=View edit_menu_retake=View"
                + " edit_menu_trash=View",
        "send_to_line_layout =" + W + "DoubleScrollLayout send_to_line_list_view=" + W + "ScrollLockExpandableListView"
                + " send_to_line_inner_layout=View^" + W + "DoubleScrollLayout send_to_line_background=View"
                + " send_to_line_search_button=ImageView send_to_line_search_edittext=" + W + "BackKeyDetectableEditText"
                + " send_to_line_search_x_button=ImageView send_to_line_dim_view=View send_to_line_no_result=View"
                + " send_to_line_title=View send_to_line_search_title=View",
        "simple_progress_dialog",
        "sticker_set_depth_layout sticker_set_depth_sticker_list_view=ListView sticker_set_depth_back_button=View"
                + " network_retry_button=View depth_network_error_layout=View sticker_set_depth_title_text=TextView",
        "test_database_layout",
        "test_debug_mode_layout debug_silent_mode_checkbox=CheckBox debug_camera_default_face_skin_rect=CheckBox"
                + " debug_detail_sticker_validation=CheckBox debug_show_nclick=CheckBox debug_cache_size_image=EditText"
                + " debug_cache_size_zip=EditText debug_sno_text=TextView debug_push_device_token=TextView"
                + " debug_show_push_info=CheckBox debug_api_server_text=TextView debug_lan_server_text=TextView"
                + " debug_occ_text=TextView debug_user_agent_text=TextView",
        "test_proto_gallery_activity gallery_fragment_container=ViewGroup",
        "test_proto_layout",
        "test_proto_protocol_layout",
        "test_proto_sticker_maker_layout proto_sticker_image_view_thumb=ImageView"
                + " proto_sticker_image_view_normal=ImageView proto_sticker_image_view_scaled_thumb=ImageView",
        "test_proto_thumb_filter_layout proto_sticker_image_view_thumb=ImageView"
                + " proto_sticker_image_view_normal=ImageView proto_sticker_image_view_scaled_thumb=ImageView"
                + " test_filter_arg0=EditText test_filter_arg1=EditText test_filter_arg2=EditText"
                + " test_filter_arg3=EditText",
    };

    @Test
    public void everyLayoutHoldsTheViewsItsCodeFinds() {
        Application app = RuntimeEnvironment.getApplication();
        // DoubleScrollLayout reads a dimension through ResourceUtils when it is built.
        ResourceUtils.setContext(app);
        Context context = new ContextThemeWrapper(app, android.R.style.Theme_Holo_Light_NoActionBar);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        for (String spec : LAYOUTS) {
            String[] parts = spec.split(" ");
            String layout = parts[0];
            try {
                View root = inflater.inflate(id(R.layout.class, layout), new FrameLayout(context), false);
                for (int i = 1; i < parts.length; i++) {
                    String name = parts[i].substring(0, parts[i].indexOf('='));
                    String[] types = parts[i].substring(name.length() + 1).split("\\^");
                    View view = name.isEmpty() ? root : root.findViewById(id(R.id.class, name));
                    if (view == null) {
                        failures.add(layout + ": no view " + name);
                    } else if (!type(types[0]).isInstance(view)) {
                        failures.add(layout + ": " + name + " is a " + view.getClass().getName() + ", not a " + types[0]);
                    } else if (types.length > 1 && !type(types[1]).isInstance(view.getParent())) {
                        failures.add(layout + ": the parent of " + name + " is not a " + types[1]);
                    }
                }
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(layout + ": " + cause);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    /**
     * The constant the program's code uses (R.layout.x, R.id.x).
     */
    private static int id(Class<?> type, String name) throws ReflectiveOperationException {
        return type.getField(name).getInt(null);
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        return Class.forName((name.equals("View") || name.equals("ViewGroup") ? "android.view." : "android.widget.") + name);
    }
}
