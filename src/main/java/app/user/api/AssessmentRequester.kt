/*
 * Builds the user API calls, sends each one through RequestHelper's queue and passes the outcome
 * to a ResultListener, usually through ResponseHandler. Every URL is BASE_URL plus a path
 * constant, and BASE_URL reads the api.base.url system property each time it is used. All callers
 * share one instance from getInstance, and so share its request fields. login, verifyOtp,
 * registerDevice, resendOtp and sendFeedback all overwrite request, so the cancel methods reach
 * only the latest of those calls. registerFcmToken, saveLocation and saveCovidRisk keep their
 * requests in locals, so neither cancel method reaches them.
 */
package app.user.api

import ai.alleno.covoid.R
import ai.alleno.covoid.utils.DeviceInfo
import ai.alleno.covoid.utils.MyApplication
import ai.alleno.covoid.utils.ResponseHandler
import app.prefs.TempPrefs
import app.prefs.UserPrefs
import app.model.ContactModel
import app.model.NearByModel
import app.model.SessionModel
import com.android.volley.Request
import com.android.volley.VolleyError
import app.logging.Logger
import app.network.callback.SimpleCallback
import app.network.request.RequestCanceller
import app.network.request.RequestHelper
import kit.android.network.request.ArrayRequest
import kit.android.network.request.JsonRequest
import kit.android.network.request.ResponseParser
import shared.common.core.helper.check.HelperCheck.isNotNull
import shared.common.core.listener.result.ResultListener
import com.google.gson.reflect.TypeToken
import lib.core.app.result.type.ResultType
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class AssessmentRequester {

    companion object {

        private val instance = AssessmentRequester()

        @Synchronized
        fun getInstance(): AssessmentRequester {
            return instance
        }

        private const val PATH_LOGIN = "/api/user/login"
        private const val PATH_VERIFY_OTP = "/api/user/otpverification"
        // A run or a test points the app at another server with the system property api.base.url.
        private val BASE_URL: String get() = System.getProperty("api.base.url", "https://api.example")!!

        private const val PATH_GET_MAP_DATA = "/api/user/getmapdata"
        private const val PATH_SEND_FEEDBACK = "/api/user/feedback"
        private const val PATH_RESEND_OTP = "/api/user/otpresend"
        private const val PATH_CONFIG = "/api/user/config"
        private const val PATH_DEVICE_REGISTER = "/api/user/deviceregister"
        private const val PATH_SAVE_USER_LOCATION = "/api/user/savelocation"
        private const val PATH_REGISTER_FCM = "/api/user/fcm"
        private const val PATH_SAVE_COVID_RISK = "/api/user/savecovidrisk"
    }

    /**
     * Holds the most recent request from whichever of the five assigning methods ran last; an
     * earlier request still in flight is no longer referenced here.
     */
    private var request: JsonRequest? = null
    private var configRequest: JsonRequest? = null
    private var mapDataRequest: ArrayRequest? = null

    fun login(number: String, name: String, listener: ResultListener) {

        val body = JSONObject()
        // If a put throws, the exception is dropped and the request is still sent with whatever
        // keys were set before it.
        try {
            body.put("countryCode", 91)
            body.put("mobileNumber", number)
            body.put("name", name)
        } catch (e: JSONException) {

        }


        request = JsonRequest(
            BASE_URL + PATH_LOGIN, body.toString(),
            object : SimpleCallback() {

                override fun onStatus(status: Int, error: String?) {
                    // Status failures go straight to the listener. onData passes the payload and
                    // the listener to ResponseHandler.handleUserResponse.
                    listener.onError(status, error)
                }

                override fun onData(data: Any?, message: String?) {
                    super.onData(data, message)
                    ResponseHandler.getInstance().handleUserResponse(data, listener)
                }
            })
        RequestHelper.getInstance().enqueue(request!!)
    }

    fun checkAppConfig(listener: ResultListener) {

        configRequest = JsonRequest(
            BASE_URL + PATH_CONFIG + "?appid=5",
            object : SimpleCallback() {
                override fun onStatus(status: Int, error: String?) {
                    super.onStatus(status, error)
                    listener.onError(status, error)
                }

                override fun onData(data: Any?, message: String?) {
                    super.onData(data, message)
                    // A payload that is not a JSONObject throws ClassCastException here, and a
                    // missing isUpdateAvailable key makes getInt throw JSONException.
                    val jsonObject = data as JSONObject
                    // The update flag reaches the listener as a count through onCount, not through
                    // onResult.
                    listener.onCount(jsonObject.getInt("isUpdateAvailable"))
                }
            }
        )
        RequestHelper.getInstance().enqueue(configRequest!!)
    }

    fun verifyOtp(sessionModel: SessionModel, listener: ResultListener) {

        val body = JSONObject()
        try {
            body.put("uid", sessionModel.userUid)
            body.put("token", sessionModel.token)
            body.put("otp", sessionModel.otp)
            // appId is read from TempPrefs when this call runs.
            body.put("appId", TempPrefs.getInstance().appId)
        } catch (e: JSONException) {

        }


        request = JsonRequest(
            Request.Method.POST, BASE_URL + PATH_VERIFY_OTP, body.toString(),
            object : SimpleCallback() {
                override fun onStatus(status: Int, error: String?) {
                    super.onStatus(status, error)
                    listener.onError(status, error)
                }

                override fun onData(data: Any?, message: String?) {
                    super.onData(data, message)
                    ResponseHandler.getInstance().handleTokenResponse(sessionModel, data, listener)
                }
            })
        RequestHelper.getInstance().enqueue(request!!)
    }


    fun registerDevice(listener: ResultListener) {
        val body = JSONObject()

        try {
            val deviceInfo = DeviceInfo()
            body.put("deviceId", deviceInfo.androidId)
            body.put("modelName", deviceInfo.deviceName)
            body.put("appVersion", MyApplication.Companion.getInstance().getString(R.string.string_app_version))
            body.put("osVersion", deviceInfo.androidVersion)
        } catch (e: JSONException) {

        }


        request = JsonRequest(
            Request.Method.POST, BASE_URL + PATH_DEVICE_REGISTER, body.toString(),
            object : SimpleCallback() {
                // Unlike most calls here, this one forwards failures from onError rather than from
                // onStatus.
                override fun onError(error: VolleyError?, status: Int, message: String?) {
                    super.onError(error, status, message)

                    if (isNotNull(listener))
                        listener.onError(status, message)
                }

                override fun onData(data: Any?, message: String?) {
                    super.onData(data, message)
                    // data!! throws if the payload arrives null.
                    ResponseHandler.getInstance().handleAppIdResponse(data!!, listener)
                }
            })
        RequestHelper.getInstance().enqueue(request!!)
    }

    fun resendOtp(sessionModel: SessionModel, listener: ResultListener) {
        val body = JSONObject()
        try {
            body.put("uid", sessionModel.userUid)
            body.put("token", sessionModel.token)
        } catch (e: JSONException) {

        }

        // sessionModel is sent as the body, and the reply is parsed into a SessionModel through
        // the TypeToken. handleTokenUpdate then receives it in onResponse.
        request = JsonRequest(Request.Method.PUT, BASE_URL + PATH_RESEND_OTP, sessionModel,
            ResponseParser.getInstance().getType(object : TypeToken<SessionModel>() {}),
            object : SimpleCallback() {
                override fun onStatus(status: Int, error: String?) {
                    super.onStatus(status, error)
                    listener.onError(status, error)
                }

                override fun onResponse(data: Any?) {
                    super.onResponse(data)
                    ResponseHandler.getInstance().handleTokenUpdate(sessionModel, data, listener)
                }
            })
        RequestHelper.getInstance().enqueue(request!!)
    }


    fun sendFeedback(model: ContactModel, listener: ResultListener) {

        request = JsonRequest(Request.Method.POST, BASE_URL + PATH_SEND_FEEDBACK, model,
            ResponseParser.getInstance().getType(object : TypeToken<ContactModel>() {}),
            object : SimpleCallback() {

                override fun onError(error: VolleyError?, status: Int, message: String?) {
                    super.onError(error, status, message)
                    listener.onError(status, message)
                }

                override fun onData(data: Any?, message: String?) {
                    super.onData(data, message)
                    // Any data reply counts as success; the payload itself is not read.
                    listener.onResult(ResultType.TYPE_SUCCESS)
                }

            }
        )

        RequestHelper.getInstance().enqueue(request!!)
    }

    /**
     * Api to Register FCM token
     */
    fun registerFcmToken() {

        val body = JSONObject()
        try {
            body.put("fcm_token", TempPrefs.getInstance().fcmToken)
        } catch (e: JSONException) {

        }

        // No caller gets a result. The fcmSent flag is set only when handleStatusResponse calls
        // onSuccess, so a failed send leaves it unset.
        val request = JsonRequest(Request.Method.POST, BASE_URL + PATH_REGISTER_FCM, body.toString(),
            object : SimpleCallback() {
                override fun onData(data: Any?, message: String?) {
                    super.onData(data, message)
                    ResponseHandler.getInstance().handleStatusResponse(data, object : ResultListener() {
                        override fun onSuccess(data: Any?) {
                            super.onSuccess(data)
                            TempPrefs.getInstance().setFcmSent(true)
                        }
                    })
                }
            }
        )
        RequestHelper.getInstance().enqueue(request)
    }

    fun saveLocation(latitude: Double, longitude: Double) {
        val body = JSONObject()
        body.put("latitude", latitude)
        body.put("longitude", longitude)

        // The empty callback ignores both the reply and any failure.
        val request = JsonRequest(BASE_URL + PATH_SAVE_USER_LOCATION, body.toString(),
            object : SimpleCallback() {}
        )
        RequestHelper.getInstance().enqueue(request)
    }


    fun saveCovidRisk(assessmentId: String) {
        val body = JSONObject()

        body.put("assessmentId", assessmentId)
        // The coordinates are the last values stored in UserPrefs, not a fresh location fix.
        body.put("longitude", UserPrefs.getInstance().longitude)
        body.put("latitude", UserPrefs.getInstance().latitude)
        Logger.log(body.toString())

        val request = JsonRequest(
            BASE_URL + PATH_SAVE_COVID_RISK, body.toString(),
            object : SimpleCallback() {}
        )
        RequestHelper.getInstance().enqueue(request)
    }

    fun fetchMapData(listener: ResultListener) {

        mapDataRequest = ArrayRequest(BASE_URL + PATH_GET_MAP_DATA, Array<NearByModel>::class.java,
            object : SimpleCallback() {
                override fun onStatus(status: Int, error: String?) {
                    super.onStatus(status, error)
                    listener.onError(status, error)
                }

                override fun onData(data: Any?, message: String?) {
                    super.onData(data, message)
                    // The ArrayRequest was given Array<NearByModel>::class.java, so the payload is
                    // cast to that array type.
                    listener.onResult(data as Array<NearByModel>)
                }
            })
        RequestHelper.getInstance().enqueue(mapDataRequest!!)
    }

    fun cancelAllRequests() {
        // Cancels the latest entry in each shared field; a field that was never assigned is passed
        // as null.
        RequestCanceller.cancelAll(request, configRequest, mapDataRequest)
    }

    fun cancelRequest() {
        // Cancels only the shared request field, so config and map-data calls keep running.
        RequestCanceller.cancelAll(request)
    }


}
