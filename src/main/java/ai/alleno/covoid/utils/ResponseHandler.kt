package ai.alleno.covoid.utils

import shared.common.core.listener.result.ResultListener
import lib.core.app.result.type.ResultType
import app.logging.Logger
import app.model.SessionModel
import app.network.request.ErrorMessages
import app.prefs.TempPrefs
import app.prefs.UserPrefs
import org.json.JSONException
import org.json.JSONObject

/**
 * utility class to handle all online responses
 */
class ResponseHandler {

    /**
     * A null or non-JSON response fails this check, so the handlers below return without calling
     * the listener.
     */
    private fun isJsonObject(response : Any?) : Boolean{ return response is JSONObject }

    /**
     * A missing or null "status" counts as false. A value that is not a boolean makes getBoolean
     * throw JSONException.
     */
    @Throws(JSONException::class)
    private fun isStatusTrue(response : JSONObject) : Boolean{
        if(hasValue(response, "status")){
            return response.getBoolean("status")
        }else return false
    }
    companion object{
        /**
         * The single instance is created eagerly and never reassigned.
         */
        @Volatile private var instance: ResponseHandler = ResponseHandler()

        @Synchronized
        fun getInstance() : ResponseHandler{
            return instance
        }
    }

    /**
     * Handle token response from the server
     * @param sessionModel The session model holding the user uid
     * @param response response from the server
     * @param listener the result listener
     * */
    fun handleTokenResponse(sessionModel: SessionModel, response : Any?, listener: ResultListener){
        if(isJsonObject(response)){
            try {
                val jsonObject = response as JSONObject
                // Success needs both a true status and a token. Otherwise the server message, or a
                // default message, is reported as an error.
                if(isStatusTrue(jsonObject) && hasValue(jsonObject, "token")){
                    UserPrefs.getInstance().saveLogin(jsonObject.getString("token"), sessionModel.getUserUid()!!)
                    listener.onResult(ResultType.TYPE_SUCCESS)
                }else{
                    handleErrorResponse(jsonObject, listener)
                }
            }catch (e: JSONException){
                listener.onResult(ResultType.TYPE_ERROR, ErrorMessages.getInstance().jsonError)
            }
        }
    }

    /**
     * Handle the app id response from the server
     * @param response response from the server
     * @param listener the result listener
     * */
    fun handleAppIdResponse(response: Any,listener: ResultListener){
        if(isJsonObject(response)){
            try {
                val jsonObject = response as JSONObject
                // Only the presence of "appId" is checked here, not the status flag.
                if(hasValue(jsonObject, "appId")){
                    TempPrefs.getInstance().setAppId(jsonObject.getString("appId"))
                    listener.onResult(ResultType.TYPE_SUCCESS)
                }else{
                    handleErrorResponse(jsonObject, listener)
                }
            }catch (e: JSONException){
                listener.onResult(ResultType.TYPE_ERROR, ErrorMessages.getInstance().jsonError)
            }
        }
    }

    /**
     * Handle common errors
     * @param jsonObject response from the server
     * @param listener the result listener
     * */
    fun handleErrorResponse(jsonObject: JSONObject?, listener: ResultListener?){
        try {
            // The server's "message" is passed on when present. Otherwise the shared default
            // message is used.
            if(hasValue(jsonObject, "message")){
                listener?.onResult(ResultType.TYPE_ERROR,
                    jsonObject?.getString("message") )
            }else{
                listener?.onResult(ResultType.TYPE_ERROR,
                    ErrorMessages.getInstance().defaultMessage)
            }
        }catch (e: JSONException){
            listener?.onResult(ResultType.TYPE_ERROR, ErrorMessages.getInstance().jsonError)
        }
    }

    /**
     * Check if the json object contains the field value
     * @param jsonObject response from the server
     * @param key the field name
     * @return true if yes else false
     * */
    fun hasValue(jsonObject: JSONObject?, key: String): Boolean {
        // has() is true for an explicit JSON null, so isNull excludes it. For example, {"token":
        // null} gives false.
        return jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key)
    }

    /**
     * Handle the token update response from the server
     * @param sessionModel The session model to update the data
     * @param response response from the server
     * @param listener The result listener
     * */
    fun handleTokenUpdate(sessionModel: SessionModel, response: Any?, listener: ResultListener) {
        if(isJsonObject(response)){
            try {
                val jsonObject = response as JSONObject
                // A token alone counts as success. The status flag is not checked.
                if(hasValue(jsonObject, "token")){
                    sessionModel.setToken( jsonObject.getString("token"))
                    listener.onResult(ResultType.TYPE_SUCCESS)
                }else{
                    handleErrorResponse(jsonObject, listener)
                }
            }catch (e: JSONException){
                Logger.log(e.message)
            }
        }
    }

    /**
     * Handle the user response from the server
     * @param response response from the server
     * return callback to the result listener
     * */
    fun handleUserResponse(response: Any?, listener: ResultListener) {
        if(isJsonObject(response)){
            try {
                val jsonObject = response as JSONObject
                // Both "uid" and "token" must be present. The listener then receives a new
                // SessionModel instead of a result type.
                if(hasValue(jsonObject, "uid") && hasValue(jsonObject, "token")){
                    val sessionModel = SessionModel()
                    sessionModel.setToken(jsonObject.getString("token"))
                    sessionModel.setUserUid(jsonObject.getString("uid"))
                    listener.onResult(sessionModel)
                }else{
                    handleErrorResponse(jsonObject, listener)
                }
            }catch (e: JSONException){
                listener.onResult(ResultType.TYPE_ERROR, ErrorMessages.getInstance().jsonError)
            }
        }
    }

    /**
     * Handle the default response
     * @param response response from the server
     * @param listener the result listener
     * */
    fun handleStatusResponse(response: Any?, listener: ResultListener?) {
        if(isJsonObject(response)){
            try {
                val jsonObject = response as JSONObject
                if(isStatusTrue(jsonObject)){
                    listener?.onResult(ResultType.TYPE_SUCCESS)
                }else{
                    handleErrorResponse(jsonObject, listener)
                }
            } catch (e : JSONException){
                listener?.onResult(ResultType.TYPE_ERROR, ErrorMessages.getInstance().jsonError)
            }
              catch (e: ClassCastException){}
        }
    }
}
