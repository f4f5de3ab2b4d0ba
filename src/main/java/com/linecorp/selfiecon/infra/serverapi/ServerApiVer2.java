/*
 * Retrofit interface for version 2 of the sticker server, built by
 * ServerApiFactory.createServerApi. Every method returns the raw Response, so callers read, cache
 * and decode the body themselves. The cached tag goes in the IF-None-Match header, which lets the
 * server answer 304 when nothing changed.
 */
package com.linecorp.selfiecon.infra.serverapi;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

public interface ServerApiVer2 {

    /**
     * locale and occ are sent as query parameters, while stickerId, categoryId and setId in the
     * other calls are placed into the path.
     */
    @GET("/v2/sticker/stickerset")
    Response getStickerSetList(@Header("IF-None-Match") String eTag,
                               @Query("locale") String locale,
                               @Query("occ") String occ);

    @GET("/v2/sticker/detail/{stickerId}")
    Response getStickerDetail(@Header("IF-None-Match") String eTag,
                              @Path("stickerId") String stickerId,
                              @Query("locale") String locale,
                              @Query("occ") String occ);

    @GET("/v2/sticker/category/{categoryId}")
    Response getCategoryStickerList(@Header("IF-None-Match") String eTag,
                                    @Path("categoryId") String categoryId,
                                    @Query("locale") String locale,
                                    @Query("occ") String occ);

    @GET("/v2/sticker/stickerset/{setId}")
    Response getStickerSetDetail(@Header("IF-None-Match") String eTag,
                                 @Path("setId") String setId,
                                 @Query("locale") String locale,
                                 @Query("occ") String occ);

    /**
     * One of the calls without a tag; its body is the caller-built TypedInput, such as the JSON id
     * list from MigrationStickerListApi.
     */
    @POST("/v2/sticker/stickers")
    Response getMigrationStickerList(@Body TypedInput jsonString);

    @GET("/v2/sticker/fixedshapes")
    Response getFixedShapeList(@Header("IF-None-Match") String eTag,
                               @Query("occ") String occ);

    /**
     * Sends the image as the multipart part "imageFile", with scale and rect as query strings.
     */
    @Multipart
    @POST("/v2/sticker/validate/{stickerId}")
    Response validateSticker(@Path("stickerId") String stickerId,
                                   @Part("imageFile") TypedFile image,
                                   @Query("scale") String scale,
                                   @Query("rect") String rect);
}
