package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class ChangePasswordRequest {
    @SerializedName(value = "CURRENTPASSWORD")
    var currentPassword: String = ""
    @SerializedName(value = "NEWPASSWORD")
    var newPassword: String = ""
}
