// Stand-in for the platform SDK's AccountManager: sign-in is a service that is not rebuilt here. This one keeps the accounts on the device: guest credentials, one account per platform user, the login record with its token, and the bindings of each account.
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener
import com.ixtefen.sdk.android.bind.model.AccountInfo
import com.ixtefen.sdk.android.bind.model.BoundedAccount
import com.ixtefen.sdk.android.login.facebook.model.FacebookLoginParams
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.listener.OnLogoutListener
import com.ixtefen.sdk.android.login.model.GuestAccount
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.login.taptap.model.TaptapLoginParams
import com.ixtefen.sdk.android.model.MSDKError
import java.io.File
import java.security.SecureRandom
import java.util.UUID

class AccountManager(activity: Activity?) {

    /** One account; its first binding is the identity it was made with. */
    private class Account(val openId: String, val originalPlatform: Int, var primaryPlatform: Int,
                          val bound: MutableList<BoundedAccount>)

    private var pendingGuestBinding: Int? = null
    private var pendingPlatformBinding: Int? = null

    fun login(platform: Int, listener: OnLoginListener) = login(LoginParams(platform), listener)

    fun login(params: LoginParams, listener: OnLoginListener) {
        listener.onSessionStatusChanged(LoginSessionStatus.CREATED, null)
        MSDK.post {
            listener.onSessionStatusChanged(LoginSessionStatus.OPENING, null)
            val platform = params.platform
            if (platform !in PLATFORMS) {
                listener.onSessionStatusChanged(LoginSessionStatus.OPEN_FAILED,
                    MSDKError(ERROR_UNSUPPORTED_PLATFORM, "login platform $platform is not supported"))
                return@post
            }
            val asked = when (params) {
                is FacebookLoginParams -> params.permissions
                is TaptapLoginParams -> params.scopes
                else -> null
            }
            if (asked != null && asked.isEmpty()) {
                listener.onSessionStatusChanged(LoginSessionStatus.OPEN_FAILED,
                    MSDKError(ERROR_NOTHING_ASKED, "login on platform $platform asked for no permission"))
                return@post
            }
            val uid = if (platform == GUEST) (guest() ?: newGuest()).uid else platformUid(platform)
            val accounts = accounts()
            val account = accounts.find { a -> a.bound.any { it.platformType == platform && it.uid == uid } }
                ?: Account(randomHex(16), platform, platform, mutableListOf(binding(platform, uid))).also { accounts.add(it) }
            saveAccounts(accounts)
            open(account, platform)
            listener.onSessionStatusChanged(LoginSessionStatus.OPENED, null)
        }
    }

    fun logoutDirectly() {
        saveRecord(null)
    }

    fun logout(listener: OnLogoutListener) {
        MSDK.post {
            val loggedIn = isLoggedIn()
            saveRecord(null)
            listener.onLogout(loggedIn)
        }
    }

    /** Checks the stored login and renews its token. */
    fun restoreLogin(callback: Callback<String>) {
        MSDK.post {
            val record = getLastLoginRecord()
            if (record == null || !isLoggedIn()) {
                callback.onResult(Result.Failure(MSDKError(ERROR_NOT_LOGGED_IN, "no valid login to restore")))
            } else {
                saveRecord(record.copy(accessToken = randomHex(32), expiryTimeInSeconds = expiry()))
                callback.onResult(Result.Success("login restored"))
            }
        }
    }

    fun deleteGuest() {
        MSDK.prefs(STORE).edit().remove(KEY_GUEST).apply()
        backupFile().delete()
    }

    fun hasGuestAccount() = guest() != null

    fun getGuestUID() = guest()?.uid

    fun getGuestPassword() = guest()?.password

    /** The guest of this device, or the one kept in the local backup file. */
    fun findBackGuest(callback: Callback<GuestAccount>) {
        MSDK.post {
            val guest = guest() ?: readBackup()?.also { saveGuest(it) }
            callback.onResult(if (guest != null) Result.Success(guest)
                else Result.Failure(MSDKError(ERROR_NO_GUEST, "no guest account on this device")))
        }
    }

    fun getAvailableLoginPlatforms(callback: Callback<List<Int>>) {
        MSDK.post { callback.onResult(Result.Success(PLATFORMS)) }
    }

    /** A token for binding the logged-in guest to the platform; the binding is made by onBindGuestSuccess. */
    fun getGuestBindingTokenV2(platform: Int, callback: Callback<LoginToken>) {
        MSDK.post {
            val account = current()
            callback.onResult(when {
                account == null -> notLoggedIn()
                account.primaryPlatform != GUEST -> Result.Failure(MSDKError(ERROR_NOT_GUEST, "the current account is not a guest"))
                else -> bindingToken(account, platform)?.also { pendingGuestBinding = platform }
                    ?: unbindable(platform)
            })
        }
    }

    fun onBindGuestSuccess(listener: OnLoginListener) {
        MSDK.post {
            val platform = pendingGuestBinding
            pendingGuestBinding = null
            if (platform == null || !bind(platform, primary = true)) {
                listener.onSessionStatusChanged(LoginSessionStatus.OPEN_FAILED,
                    MSDKError(ERROR_NO_PENDING_BINDING, "no guest binding is pending"))
            } else {
                listener.onSessionStatusChanged(LoginSessionStatus.OPENED, null)
            }
        }
    }

    fun onBindGuestFailure() {
        pendingGuestBinding = null
    }

    fun getPlatformBindingInfo(listener: OnBindPlatformInfoListener) {
        MSDK.post {
            val account = current()
            if (account == null) {
                listener.onFailure(MSDKError(ERROR_NOT_LOGGED_IN, "not logged in"))
            } else {
                val bound = account.bound.map { it.platformType }
                listener.onSuccess(account.bound, PLATFORMS.filter { it != GUEST && it !in bound })
            }
        }
    }

    /** A token for binding the platform to the logged-in account; the binding is made by onBindPlatformCompleted. */
    fun getPlatformBindingToken(platform: Int, callback: Callback<LoginToken>) {
        MSDK.post {
            val account = current()
            callback.onResult(if (account == null) notLoggedIn()
                else bindingToken(account, platform)?.also { pendingPlatformBinding = platform } ?: unbindable(platform))
        }
    }

    fun onBindPlatformCompleted() {
        pendingPlatformBinding?.let { bind(it, primary = false) }
        pendingPlatformBinding = null
    }

    /** Null when the platform is the guest's or unknown, or its user already has an account. */
    private fun bindingToken(account: Account, platform: Int): Result<LoginToken>? {
        if (platform == GUEST || platform !in PLATFORMS) return null
        val uid = platformUid(platform)
        if (accounts().any { a -> a.bound.any { it.platformType == platform && it.uid == uid } }) return null
        return Result.Success(LoginToken(account.originalPlatform, account.openId, randomHex(32), platform,
            account.primaryPlatform, expiry()))
    }

    private fun bind(platform: Int, primary: Boolean): Boolean {
        val openId = getLastLoginRecord()?.openId ?: return false
        val accounts = accounts()
        val account = accounts.find { it.openId == openId } ?: return false
        account.bound.add(binding(platform, platformUid(platform)))
        if (primary) account.primaryPlatform = platform
        saveAccounts(accounts)
        if (primary) open(account, platform)
        return true
    }

    private fun open(account: Account, platform: Int) {
        saveRecord(LoginToken(account.originalPlatform, account.openId, randomHex(32), platform,
            account.primaryPlatform, expiry()))
    }

    private fun current(): Account? {
        if (!isLoggedIn()) return null
        val openId = getLastLoginRecord()?.openId
        return accounts().find { it.openId == openId }
    }

    private fun <T> notLoggedIn(): Result<T> = Result.Failure(MSDKError(ERROR_NOT_LOGGED_IN, "not logged in"))

    private fun <T> unbindable(platform: Int): Result<T> =
        Result.Failure(MSDKError(ERROR_CANNOT_BIND, "platform $platform cannot be bound to this account"))

    private fun guest(): GuestAccount? =
        MSDK.prefs(STORE).getString(KEY_GUEST, null)?.let { gson.fromJson(it, GuestAccount::class.java) }

    private fun saveGuest(guest: GuestAccount) {
        MSDK.prefs(STORE).edit().putString(KEY_GUEST, gson.toJson(guest)).apply()
    }

    private fun newGuest(): GuestAccount {
        val guest = GuestAccount((100000000L + random.nextInt(900000000)).toString(), randomHex(16))
        saveGuest(guest)
        if (MSDK.configs.guestLoginConfigs.localBackupEnable) backupFile().writeText(gson.toJson(guest))
        return guest
    }

    private fun backupFile(): File {
        val app = MSDK.application
        return File(app.getExternalFilesDir(null) ?: app.filesDir,
            MSDK.configs.guestLoginConfigs.customExternalFileName ?: "msdk_guest.json")
    }

    private fun readBackup(): GuestAccount? =
        backupFile().takeIf { it.isFile }?.let { gson.fromJson(it.readText(), GuestAccount::class.java) }

    private fun accounts(): MutableList<Account> =
        MSDK.prefs(STORE).getString(KEY_ACCOUNTS, null)?.let { gson.fromJson(it, ACCOUNT_LIST) } ?: mutableListOf()

    private fun saveAccounts(accounts: List<Account>) {
        MSDK.prefs(STORE).edit().putString(KEY_ACCOUNTS, gson.toJson(accounts)).apply()
    }

    companion object {
        private const val GUEST = 0
        /** Guest, the platform's own account, Facebook, VK, Apple, e-mail and TapTap. */
        private val PLATFORMS = listOf(0, 1, 3, 5, 10, 13, 31)
        private const val TOKEN_SECONDS = 7 * 24 * 3600L
        private const val STORE = "accounts"
        private const val KEY_GUEST = "guest"
        private const val KEY_ACCOUNTS = "accounts"
        private const val KEY_RECORD = "record"
        private const val ERROR_NOT_LOGGED_IN = 1001
        private const val ERROR_UNSUPPORTED_PLATFORM = 1002
        private const val ERROR_NO_GUEST = 1003
        private const val ERROR_NOT_GUEST = 1004
        private const val ERROR_CANNOT_BIND = 1005
        private const val ERROR_NO_PENDING_BINDING = 1006
        private const val ERROR_NOTHING_ASKED = 1007
        private val gson = Gson()
        private val random = SecureRandom()
        private val ACCOUNT_LIST = object : TypeToken<MutableList<Account>>() {}.type

        @JvmStatic
        fun getLastLoginRecord(): LoginToken? =
            MSDK.prefs(STORE).getString(KEY_RECORD, null)?.let { gson.fromJson(it, LoginToken::class.java) }

        @JvmStatic
        fun isLoggedIn(): Boolean {
            val record = getLastLoginRecord() ?: return false
            return record.expiryTimeInSeconds > System.currentTimeMillis() / 1000
        }

        private fun saveRecord(record: LoginToken?) {
            MSDK.prefs(STORE).edit().putString(KEY_RECORD, record?.let { gson.toJson(it) }).apply()
        }

        private fun expiry() = System.currentTimeMillis() / 1000 + TOKEN_SECONDS

        private fun randomHex(bytes: Int): String {
            val b = ByteArray(bytes)
            random.nextBytes(b)
            return b.joinToString("") { "%02x".format(it) }
        }

        /** The platform's own sign-in is not rebuilt: this device always signs in as the same user of a platform. */
        private fun platformUid(platform: Int) =
            UUID.nameUUIDFromBytes("${MSDK.getDeviceID()}/$platform".toByteArray()).toString().replace("-", "")

        private fun binding(platform: Int, uid: String) = BoundedAccount(platform, System.currentTimeMillis() / 1000, uid,
            AccountInfo(if (platform == GUEST) "Guest $uid" else "Player ${uid.take(8)}"))
    }
}
