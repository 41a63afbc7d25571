/*
 * Robolectric tests that start MainActivity, call its JavaScript bridge as the page would, and
 * check both the window callbacks recorded by RecordingWebView and the accounts stored in the
 * shared Harness backend. The backend's codeFor supplies the code it sent, and a fresh id per test
 * instance keeps each test's e-mail and phone unique.
 */
package com.priravia

import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.priravia.stub.BackendStub
import unnamed.BillingClient
import unnamed.MockPaymentGateway

/** Sign-in, registration, the session and the payment backend, played through the bridge. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each read gives Harness's current backend, not one captured when the test was
     * made.
     */
    private val backend get() = Harness.backend
    /**
     * Last nine digits of nanoTime; JUnit makes a new instance per test, so every test gets its
     * own e-mail and phone.
     */
    private val id = System.nanoTime().toString().takeLast(9)
    private val email = "u$id@example.test"
    private val phone = "+861$id"

    /** Starts the app and lets StartupTask's first connect finish (it always ends with onUserChanged). */
    private fun start(online: Boolean = true, base: String? = null): MainActivity {
        // With a base, the API base system property is set before the activity is built, so
        // TrialLicenseManager.baseUrl, read at construction, picks it up.
        val activity = if (base == null) Harness.start(online) else {
            System.setProperty("stepview.api.base", base)
            RecordingWebView.scripts.clear()
            // setup() runs create, start and resume, so the startup connect begins here.
            Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }
        Harness.callback("onUserChanged")
        return activity
    }

    /** Runs [action] and returns the argument of the window.[name] call it leads to. */
    private fun answer(name: String, action: () -> Unit): JSONObject {
        // Clearing first ties the result to this action; a call left from setup or an earlier step
        // cannot match.
        RecordingWebView.scripts.clear()
        action()
        return Harness.callbackJson(name)
    }

    private fun user(a: MainActivity) = JSONObject(Harness.bridge(a).getUser())

    /**
     * Sends a code to the test e-mail, then signs in with the code the backend recorded.
     */
    private fun emailSignIn(a: MainActivity): JSONObject {
        val bridge = Harness.bridge(a)
        assertTrue(answer("onEmailCodeSent") { bridge.sendEmailCode(email) }.getBoolean("ok"))
        return answer("onEmailLoginResult") { bridge.loginEmail(email, backend.codeFor(email)) }
    }

    @Test
    fun emailCodeSignInStoresUserAndRefreshesEntitlement() {
        val a = start()
        val bridge = Harness.bridge(a)
        assertTrue(answer("onEmailCodeSent") { bridge.sendEmailCode(email) }.getBoolean("ok"))
        val code = backend.codeFor(email)
        // A code certain to be wrong: 000000, or 111111 when 000000 is the real one.
        val wrong = answer("onEmailLoginResult") { bridge.loginEmail(email, if (code == "000000") "111111" else "000000") }
        assertFalse(wrong.getBoolean("ok"))
        assertTrue(wrong.getString("error"), wrong.getString("error").contains("BAD_CODE_OR_EXPIRED"))
        assertFalse(user(a).getBoolean("loggedIn"))

        val ok = answer("onEmailLoginResult") { bridge.loginEmail(email, code) }
        assertTrue(ok.getBoolean("ok"))
        assertEquals(email, ok.getJSONObject("user").getString("email"))
        // Read without clearing, so these are the onUserChanged and onEntitlement calls that
        // followed the accepted sign-in.
        val changed = Harness.callbackJson("onUserChanged")
        assertEquals(email, changed.getString("email"))
        assertEquals("email", changed.getString("auth"))
        // The entitlement came from the backend for the new account.
        val ent = Harness.callbackJson("onEntitlement")
        assertEquals("free", ent.getString("plan"))
        assertEquals("remote", ent.getString("source"))
        // Both sides go through toString, so the ids compare as text whatever JSON type each
        // holds.
        assertEquals(backend.account(email)!!["id"].toString(), user(a).get("id").toString())
    }

    @Test
    fun phoneCodeRegistrationWithReferralAndInvite() {
        val a = start()
        val bridge = Harness.bridge(a)
        val sent = answer("onSendCodeResult") { bridge.sendCode(phone) }
        assertTrue(sent.getBoolean("ok"))
        // The third argument is a referral tag, checked below in the backend's stored account.
        val reg = answer("onRegisterResult") { bridge.register(phone, backend.codeFor(phone), "ref-$id") }
        assertTrue(reg.toString(), reg.getBoolean("ok"))
        assertEquals(phone, reg.getJSONObject("user").getString("phone"))
        assertEquals("ref-$id", backend.account(phone)!!["referral"])
        assertEquals("phone", user(a).getString("auth"))

        val phone2 = phone + "7"
        backend.addInviteCode("inv-$id")
        assertTrue(answer("onSendCodeResult") { bridge.sendCode(phone2) }.getBoolean("ok"))
        // The last argument is empty here and null in the reuse attempt below, so both forms reach
        // the bridge.
        val inv = answer("onRegisterResult") { bridge.registerInvite(phone2, backend.codeFor(phone2), "inv-$id", "") }
        assertTrue(inv.toString(), inv.getBoolean("ok"))
        assertEquals("invite", backend.account(phone2)!!["auth"])
        assertEquals(phone2, user(a).getString("phone"))
        // An invite code already used by another phone is refused with the server's error.
        assertTrue(answer("onSendCodeResult") { bridge.sendCode(phone) }.getBoolean("ok"))
        val used = answer("onRegisterResult") { bridge.registerInvite(phone, backend.codeFor(phone), "inv-$id", null) }
        assertFalse(used.getBoolean("ok"))
        assertTrue(used.getString("error").contains("INVITE_USED"))
    }

    @Test
    fun inviteAndPasswordSignIn() {
        val a = start()
        val bridge = Harness.bridge(a)
        backend.addInviteCode("mail-$id")
        // The second argument is the invite code just added, which signs this e-mail in.
        val invite = answer("onLoginResult") { bridge.login(email, "mail-$id") }
        assertTrue(invite.toString(), invite.getBoolean("ok"))
        assertEquals(email, user(a).getString("email"))

        val other = "p$id@example.test"
        // Account made directly in the backend with a known password, for the password sign-in
        // below.
        backend.createAccount(null, other, "secret-$id", true)
        val wrong = answer("onLoginResult") { bridge.passwordLogin(other, "nope") }
        assertFalse(wrong.getBoolean("ok"))
        assertTrue(wrong.getString("error").contains("INVALID_CREDENTIALS"))
        assertEquals(email, user(a).getString("email"))
        val ok = answer("onLoginResult") { bridge.passwordLogin(other, "secret-$id") }
        assertTrue(ok.toString(), ok.getBoolean("ok"))
        assertEquals(other, Harness.callbackJson("onUserChanged").getString("email"))
    }

    @Test
    fun supabaseSignUpAndSignIn() {
        val a = start()
        val bridge = Harness.bridge(a)
        val up = answer("onSupabaseResult") { bridge.supabaseSignUp(email, "pass-$id") }
        assertTrue(up.toString(), up.getBoolean("ok"))
        assertEquals(email, up.getJSONObject("user").getString("email"))
        val again = answer("onSupabaseResult") { bridge.supabaseSignUp(email, "pass-$id") }
        assertFalse(again.getBoolean("ok"))
        assertTrue(again.getString("error").contains("USER_EXISTS"))
        val bad = answer("onSupabaseResult") { bridge.supabaseSignIn(email, "wrong-pw") }
        assertFalse(bad.getBoolean("ok"))
        val ok = answer("onSupabaseResult") { bridge.supabaseSignIn(email, "pass-$id") }
        assertTrue(ok.getBoolean("ok"))
        // The returned id must be the one the backend stored for that e-mail.
        assertEquals(backend.account(email)!!["id"].toString(), ok.getJSONObject("user").getString("id"))
    }

    @Test
    fun currentUserSessionAndLogout() {
        val a = start()
        val bridge = Harness.bridge(a)
        assertTrue(emailSignIn(a).getBoolean("ok"))
        val token = bridge.getAuthToken()
        assertTrue(token.isNotEmpty())
        // The bridge token and the billing client's token must match, so sign-in has handed it to
        // the client.
        assertEquals(token, (a.paymentGateway as BillingClient).authToken)
        val info = JSONObject(bridge.getTokenInfo())
        assertTrue(info.getBoolean("connected") && info.getBoolean("loggedIn"))
        val server = JSONObject(bridge.getServerInfo())
        assertEquals("server", server.getString("source"))
        assertEquals(backend.baseUrl(), server.getString("baseUrl"))

        // logout must clear every view of the session: page user, token, token info, client token,
        // with the entitlement back to free.
        val out = answer("onUserChanged") { bridge.logout() }
        assertFalse(out.getBoolean("loggedIn"))
        assertFalse(user(a).getBoolean("loggedIn"))
        assertEquals("", bridge.getAuthToken())
        assertFalse(JSONObject(bridge.getTokenInfo()).getBoolean("loggedIn"))
        assertEquals("free", JSONObject(bridge.getEntitlement()).getString("plan"))
        assertEquals(null, (a.paymentGateway as BillingClient).authToken)

        assertTrue(emailSignIn(a).getBoolean("ok"))
        assertFalse(answer("onUserChanged") { bridge.invalidateSession() }.getBoolean("loggedIn"))
        assertEquals("", bridge.getAuthToken())
    }

    @Test
    fun restartRestoresTokenAndA401ClearsTheSession() {
        val first = start()
        assertTrue(emailSignIn(first).getBoolean("ok"))
        val token = Harness.bridge(first).getAuthToken()
        // A new activity over the same stored data comes back signed in with the same token.
        val again = start()
        assertTrue(user(again).getBoolean("loggedIn"))
        assertEquals(token, (again.paymentGateway as BillingClient).authToken)

        // With the stored token revoked, the next start's requests get a 401 from the backend.
        backend.revokeSessions(email)
        val last = start()
        // The check goes through settle, since the sign-out may land after start has returned.
        assertTrue(Harness.settle { !user(last).getBoolean("loggedIn") })
        assertEquals("", Harness.bridge(last).getAuthToken())
        assertEquals("free", JSONObject(Harness.bridge(last).getEntitlement()).getString("plan"))
    }

    @Test
    fun mockGatewayUntilHealthAnswersThenHttp() {
        // Port 0 picks a free port; closing it at once leaves nothing listening, so the app starts
        // on the mock gateway.
        val port = ServerSocket(0).use { it.localPort }
        val a = start(base = "http://127.0.0.1:$port")
        val bridge = Harness.bridge(a)
        assertTrue(a.paymentGateway is MockPaymentGateway)
        assertEquals("mock", JSONObject(bridge.getServerInfo()).getString("source"))
        // Every account call made while no server answers must fail with one fixed not-connected
        // message.
        for ((name, call) in listOf<Pair<String, () -> Unit>>(
            "onEmailCodeSent" to { bridge.sendEmailCode(email) },
            "onSendCodeResult" to { bridge.sendCode(phone) },
            "onEmailLoginResult" to { bridge.loginEmail(email, "123456") },
            "onRegisterResult" to { bridge.register(phone, "123456", null) },
            "onLoginResult" to { bridge.passwordLogin(email, "x") },
        )) {
            val r = answer(name, call)
            assertFalse(r.getBoolean("ok"))
            assertEquals("服务器未连接", r.getString("error"))
        }
        assertTrue(a.paymentGateway is MockPaymentGateway)

        // A stub now listens on that port; the next call is expected to find it and switch to
        // BillingClient.
        val stub = BackendStub.start(port)
        try {
            assertTrue(answer("onEmailCodeSent") { bridge.sendEmailCode(email) }.getBoolean("ok"))
            assertTrue(a.paymentGateway is BillingClient)
            assertTrue(JSONObject(bridge.getServerInfo()).getBoolean("connected"))
            // The code comes from this stub, which sent it, not from the shared backend.
            assertTrue(answer("onEmailLoginResult") { bridge.loginEmail(email, stub.codeFor(email)) }.getBoolean("ok"))
            assertEquals(bridge.getAuthToken(), (a.paymentGateway as BillingClient).authToken)
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            stub.stop()
        }
    }
}
