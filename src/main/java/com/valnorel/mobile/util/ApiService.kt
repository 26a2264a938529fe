package com.valnorel.mobile.util

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Observable

/**
 * The server calls of the app (Retrofit 2, RxJava 1). Every reply is the raw body
 * `{"retCode":int,"msg":"...","result":{...}}`, read by the callers with fastjson.
 * Paths are relative to Const.BASE_URL. Calls under `api/me` need the session cookie
 * (retCode 120 without it). Paging is 1-based (`page`, `size`).
 */
@JvmSuppressWildcards
interface ApiService {

    // ---- reading side (no login)

    /** result.category: Category[], "首页" first, at most 8. */
    @GET("api/categories")
    fun getStorycategory(): Observable<ResponseBody>

    /** result: VersionInfo {minVersion, newVersion, datasource (absolute URL), md5, feature}. */
    @GET("api/app/version")
    fun checkVersion(): Observable<ResponseBody>

    /** result: {changed, elementSize, story (the intro chapter), androidGuide1, androidGuide2}. */
    @GET("api/app/intro")
    fun checkUpdateStory(): Observable<ResponseBody>

    /** result.homeStory: Story[] (published series, newest first). */
    @GET("api/series/home")
    fun getHomeData(@Query("page") page: Int, @Query("size") size: Int): Observable<ResponseBody>

    /** result.series: Story[] of one category. */
    @GET("api/series")
    fun getOtherStory(@Query("categoryId") categoryId: Int, @Query("page") page: Int, @Query("size") size: Int): Observable<ResponseBody>

    /** result.hotStory: Chapter[] by read count. */
    @GET("api/chapters/hot")
    fun getHotStory(): Observable<ResponseBody>

    /** result.stories: the published Chapter[] of a series, by episode. */
    @GET("api/series/{seriesId}/chapters")
    fun getChapters(@Path("seriesId") seriesId: Int): Observable<ResponseBody>

    /** result.storyContent: StoryContent[] of a chapter, page by page, by lineNum. */
    @GET("api/chapters/{chapterId}/content")
    fun getStoryContent(@Path("chapterId") chapterId: Int, @Query("page") page: Int, @Query("size") size: Int): Observable<ResponseBody>

    // ---- login by SMS code

    @FormUrlEncoded
    @POST("api/auth/sms")
    fun getSmsCode(@Field("mobile") mobile: String): Observable<ResponseBody>

    /** Sets the session cookie; result: {nextStepKey, user:{id, ...}}. */
    @FormUrlEncoded
    @POST("api/auth/login")
    fun checkSmsCode(@Field("mobile") mobile: String, @Field("smscode") smscode: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("api/auth/device")
    fun uploadDeviceInfo(@FieldMap map: Map<String, String>): Observable<ResponseBody>

    @POST("api/auth/logout")
    fun loginOut(): Observable<ResponseBody>

    // ---- the signed-in user

    /** result: UserInfo. */
    @GET("api/me")
    fun getUserinfo(): Observable<ResponseBody>

    /** Fields name, nickname, sign[, email], already URL-encoded by the caller. */
    @FormUrlEncoded
    @PUT("api/me")
    fun updateUserInfo(@FieldMap map: Map<String, String>): Observable<ResponseBody>

    /** The same text fields in the query string, plus the avatar as the multipart part "photo". */
    @Multipart
    @PUT("api/me")
    fun updateUserInfoWithphoto(@QueryMap map: Map<String, String>, @Part photo: MultipartBody.Part): Observable<ResponseBody>

    /** result.records: CurReadStory[], newest first. */
    @GET("api/me/records")
    fun getCurrentReadList(@Query("page") page: Int, @Query("size") size: Int): Observable<ResponseBody>

    /** result.record.readLine; retCode 22 when there is no record for this chapter. */
    @GET("api/me/records/{chapterId}")
    fun getRecordById(@Path("chapterId") chapterId: Int): Observable<ResponseBody>

    /** records = JSON array of StoryHistory. */
    @FormUrlEncoded
    @POST("api/me/records")
    fun uploadStoryRecord(@Field("records") json: String): Observable<ResponseBody>

    // ---- writing

    /** result.seriesList: every series of the user, any status. */
    @GET("api/me/series")
    fun loadAllSeries(): Observable<ResponseBody>

    /** seriesId = one id or a JSON array of ids; with storyId only that chapter goes. */
    @DELETE("api/me/series")
    fun deleteStory(@QueryMap map: Map<String, String>): Observable<ResponseBody>

    /** Parts "photo" (covers and role images) and "content" (UploadBean JSON); result: {storyId, seriesId}. */
    @Multipart
    @POST("api/me/stories")
    fun uploadLocalStory(@Part photos: List<MultipartBody.Part>, @Part("content") content: RequestBody): Observable<ResponseBody>

    /** result.storyList: ChapterBean[] of one of the user's series, any status. */
    @GET("api/me/series/{seriesId}/chapters")
    fun getAllchaptersById(@Path("seriesId") seriesId: Long): Observable<ResponseBody>

    /** result.element: StoryBean[] of one of the user's chapters. */
    @GET("api/me/chapters/{chapterId}/elements")
    fun getStoryElement(@Path("chapterId") chapterId: Long): Observable<ResponseBody>

    /** Part "series" (UpdateSeriesBean JSON) and an optional part "cover". */
    @Multipart
    @PUT("api/me/series")
    fun updateSeriesInfo(@PartMap parts: Map<String, RequestBody>, @Part cover: MultipartBody.Part?): Observable<ResponseBody>

    /** Part "story" (UpdateChapterBean JSON) and an optional part "cover". */
    @Multipart
    @PUT("api/me/chapters")
    fun updateChapterInfo(@PartMap parts: Map<String, RequestBody>, @Part cover: MultipartBody.Part?): Observable<ResponseBody>

    /** Part "element" (StoryBean[] JSON) replaces the chapter's lines; "photo" parts may be empty. */
    @Multipart
    @PUT("api/me/chapters/{chapterId}/elements")
    fun updateStoryElement(@Path("chapterId") chapterId: Long, @Part photos: List<MultipartBody.Part>, @Part("element") body: RequestBody): Observable<ResponseBody>
}
