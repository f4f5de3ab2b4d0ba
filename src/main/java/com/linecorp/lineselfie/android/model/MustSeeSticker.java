/*
 * Looks up a sticker-set id case-insensitively and lets the matching constant pick a video link
 * from the SIM country and the system language. find returns null when no constant matches.
 */
package com.linecorp.lineselfie.android.model;

import android.content.Context;

import com.linecorp.lineselfie.android.helper.SimHelper;

import java.util.Locale;

@Deprecated
public enum MustSeeSticker {
  @Deprecated PSYHANGOVER("psyhangover") {
    @Override
    public String getUrl(Context context) {
      // A China SIM country selects the first link. Otherwise a Chinese system language selects
      // the same link, and any other language selects the second.
      String countryIso = SimHelper.getSimCountryIso(context);
      String systemLangCode = Locale.getDefault().getLanguage();
      if (countryIso.equalsIgnoreCase(Locale.CHINA.getCountry())) {
        return "http://v.youku.com/v_show/id_XNzIzNjQ4Mzgw.html";
      } else {
        return systemLangCode.equalsIgnoreCase(Locale.CHINA.getLanguage()) ? "http://v.youku.com/v_show/id_XNzIzNjQ4Mzgw.html" : "http://www.youtube.com/watch?v=HkMNOlYcpHg";
      }
    }
  };

  String stickerSetId;

  MustSeeSticker(String stickerSetId) {
    this.stickerSetId = stickerSetId;
  }

  @Deprecated
  public abstract String getUrl(Context context);

  /**
   * Compares ignoring case, so "PsyHangover" also matches.
   */
  public static MustSeeSticker find(String stickerSetId) {
    for (MustSeeSticker sticker : values()) {
      if (sticker.stickerSetId.equalsIgnoreCase(stickerSetId)) {
        return sticker;
      }
    }
    return null;
  }

}
