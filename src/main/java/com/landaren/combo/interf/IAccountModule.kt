package com.landaren.combo.interf

/**
 * The "login" module. No module of this project implements it.
 */
interface IAccountModule {
    val loginData: LoginData?

    class LoginData(val openId: String, val channelToken: String)
}
