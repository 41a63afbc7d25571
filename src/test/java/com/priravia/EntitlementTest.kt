/*
 * Runs the entitlement, trial, purchase, restore and token flows end to end through the page
 * bridge, with the page itself not running. Each test starts MainActivity through Harness, usually
 * signs a fresh account in on the shared backend, and calls a bridge method. It then reads the
 * JSON the app passed to a window callback from the scripts that RecordingWebView recorded.
 * Several steps also seed or inspect the stepview_entitlement preferences directly to force cache
 * cases. Waits go through Harness, which idles the main looper so background work that posts back
 * can finish.
 */
package com.priravia

import android.content.Intent
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.BillingClient
import unnamed.Entitlement
import unnamed.JsBridge

/** Entitlement, start trial, purchase, restore, tokens, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class EntitlementTest {
    /**
     * A getter rather than a stored value, so every access goes through the lazily started shared
     * backend.
     */
    private val be get() = Harness.backend
    private val scripts get() = RecordingWebView.scripts

    /**
     * settle returns false on timeout without failing the test, so a missing connection only shows
     * up in later assertions.
     */
    private fun online(): MainActivity =
        Harness.start(online = true).also { a -> Harness.settle { a.authManager.connected } }

    /** Clears the recorded scripts, plays [action] and waits for window.[name]. */
    private fun ask(name: String, action: () -> Unit): JSONObject {
        // Clearing first matters because callbackJson returns the first matching call; a leftover
        // window.name from an earlier step would be returned in place of the answer to action.
        scripts.clear()
        action()
        return Harness.callbackJson(name)
    }

    /**
     * Unlike ask, this takes the most recent matching call and does not wait; it throws if the
     * callback never appeared. The text between the first "(" and the last ")" is parsed as the
     * JSON argument.
     */
    private fun last(name: String) = JSONObject(scripts.last { it.contains("window.$name(") }.substringAfter("(").substringBeforeLast(")"))

    /** A fresh account on the stand-in, signed in through the bridge; returns its e-mail. */
    private fun signIn(b: JsBridge, verified: Boolean = true): String {
        // nanoTime keeps e-mails distinct, because every test creates accounts on the same backend
        // object.
        val email = "e${System.nanoTime()}@test.io"
        be.createAccount(null, email, "secret1", verified)
        assertTrue(ask("onLoginResult") { b.passwordLogin(email, "secret1") }.getBoolean("ok"))
        return email
    }

    @Test
    fun entitlementJob() {
        val a = online()
        val b = Harness.bridge(a)
        // Before any sign-in, the bridge answers synchronously from local state.
        JSONObject(b.getEntitlement()).run { assertEquals("free", getString("plan")); assertEquals("local", getString("source")) }
        signIn(b)
        // Sign-in pushes an entitlement to the page, and a new account reports plan free with
        // status none.
        last("onEntitlement").run { assertEquals("free", getString("plan")); assertEquals("none", getString("status")) }
        // Clock check: a last check 10 minutes ahead of now makes even a cached Pro free.
        val prefs = a.getSharedPreferences("stepview_entitlement", 0)
        val now = System.currentTimeMillis()
        // expires_at is in seconds, now/1000 + 3600, one hour ahead, while last_checked is given
        // in milliseconds like now; commit writes synchronously so the next getEntitlement reads
        // the seeded values.
        fun seed(checked: Long) = prefs.edit().putString("plan", "pro").putLong("expires_at", now / 1000 + 3600)
            .putLong("last_checked", checked).commit()
        // 600 000 ms is 10 minutes in the future, so the cached pro is ignored.
        seed(now + 600_000)
        JSONObject(b.getEntitlement()).run { assertEquals("free", getString("plan")); assertFalse(getBoolean("isPro")) }
        // With last_checked equal to now, the same seeded pro is reported from the cache.
        seed(now)
        JSONObject(b.getEntitlement()).run { assertEquals("pro", getString("plan")); assertEquals("cache", getString("source")) }
        // Another account: bindAccount drops the previous owner's cache.
        a.authManager.prefs.edit().putLong("user_id", 1L).commit()
        JSONObject(b.getEntitlement()).run { assertEquals("free", getString("plan")); assertFalse(getBoolean("isPro")) }
        assertFalse(prefs.contains("plan"))
        assertEquals("1", prefs.getString("account_owner", null))
    }

    @Test
    fun isProRulesAndMockGatewayNeverPays() {
        val s = System.currentTimeMillis() / 1000
        // Only plan, trialEnd and expires vary, and status is always active. A pro plan counts
        // only with a future expires, and trialEnd alone does not make it pro. A trial plan counts
        // only while trialEnd is ahead, even when expires is in the future. A free plan is never
        // pro.
        fun pro(plan: String, trialEnd: Long?, expires: Long?) = Entitlement(plan, "active", trialEnd, expires, "t", 0).isPro
        assertTrue(pro("pro", null, s + 60))
        assertFalse(pro("pro", null, s - 60))
        assertFalse(pro("pro", s + 60, null))
        assertTrue(pro("trial", s + 60, null))
        assertFalse(pro("trial", s - 60, s + 60))
        assertFalse(pro("free", s + 60, s + 60))
        // No backend: the MOCK gateway's local order fails and nothing turns Pro.
        val b = Harness.bridge(Harness.start())
        val r = ask("onPurchaseResult") { b.purchase("pro_month_202610") }
        assertFalse(r.getBoolean("ok"))
        assertEquals("free", r.getString("plan"))
        assertTrue(r.has("error"))
        assertFalse(last("onEntitlement").getBoolean("isPro"))
    }

    @Test
    fun startTrialJob() {
        val a = online()
        val b = Harness.bridge(a)
        val email = signIn(b)
        // The backend reports the trial as already used for a new account, and the app records
        // trialUsed locally.
        assertEquals("TRIAL_USED", ask("onTrialResult") { b.startTrial() }.getString("error"))
        assertTrue(a.trialLicenseManager.trialUsed)
        // Granting 7 days on the backend lets the next start succeed.
        be.grantTrial(email, 7)
        val r = ask("onTrialResult") { b.startTrial() }
        assertTrue(r.getBoolean("ok"))
        assertEquals("trial", r.getString("plan"))
        // trialEnd is in seconds: now plus 7 × 86 400 = 604 800, with a 60 s tolerance for time
        // spent in the test.
        assertEquals(System.currentTimeMillis() / 1000 + 7 * 86_400.0, r.getLong("trialEnd").toDouble(), 60.0)
        last("onEntitlement").run { assertEquals("trial", getString("plan")); assertTrue(getBoolean("isPro")) }
    }

    @Test
    fun trialRefusals() {
        val a = online()
        val b = Harness.bridge(a)
        // Even with a trial granted, an unverified e-mail is refused.
        be.grantTrial(signIn(b, verified = false), 7)
        assertEquals("VERIFIED_EMAIL_REQUIRED", ask("onTrialResult") { b.startTrial() }.getString("error"))
        // A sign-in change while the server grants the trial drops the answer.
        val email = signIn(b)
        be.grantTrial(email, 7)
        scripts.clear()
        // The call is not awaited through ask; the loop polls the backend for up to 250 × 20 ms =
        // 5 s until the server has stored the trial.
        b.startTrial()
        shadowOf(Looper.getMainLooper()).idle()
        for (i in 0 until 250) if ((be.account(email)!!["entitlement"] as Map<*, *>)["plan"] == "trial") break else Thread.sleep(20)
        assertEquals("trial", (be.account(email)!!["entitlement"] as Map<*, *>)["plan"])
        // The token changes after the server has granted the trial but before the app delivers the
        // answer, so no onTrialResult may appear within 1.5 s and the cache must stay free.
        a.authManager.prefs.edit().putString("token", "changed").commit()
        Harness.settle(1500)
        assertFalse(scripts.any { it.contains("onTrialResult") })
        assertEquals("free", a.entitlementManager.cached().plan)
        // The changed token is refused (401): session invalid and signed out.
        assertEquals("SESSION_INVALID", ask("onTrialResult") { b.startTrial() }.getString("error"))
        assertFalse(a.authManager.isLoggedIn())
        // Signed in but no backend answers.
        signIn(b)
        // A second activity with no reachable backend, while the sign-in above is kept, reports
        // NETWORK_REQUIRED.
        val off = Harness.bridge(Harness.start())
        assertEquals("NETWORK_REQUIRED", ask("onTrialResult") { off.startTrial() }.getString("error"))
    }

    @Test
    fun purchaseJob() {
        val a = online()
        val b = Harness.bridge(a)
        signIn(b)
        assertEquals("https://pay.example", b.getPayUrl())
        // Alipay (stand-in) answers unpaid, the web cashier opens, the poll ends unpaid: still free.
        val r = awaitPurchase { b.purchase("pro_month_202610") }
        assertFalse(r.getBoolean("ok"))
        assertEquals("free", r.getString("plan"))
        assertFalse(last("onEntitlement").getBoolean("isPro"))
        assertTrue(ShadowLog.getLogsForTag("STEPVIEW").any { it.msg.contains("resultStatus=6001") })
        // resumeTask holds the pending order, and the cashier opens as ACTION_VIEW on
        // baseUrl/pay/<id>?surface=wap.
        val id = a.resumeTask!!.orderId
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(be.baseUrl() + "/pay/$id?surface=wap", intent.dataString)
        // Paid on the cashier; back in the app the resume job finds it paid.
        assertTrue(be.markPaid(id))
        // Pausing and resuming the activity runs the resume job, which now finds the order paid
        // and clears resumeTask.
        val done = awaitPurchase { InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(a); callActivityOnResume(a) } }
        assertTrue(done.getBoolean("ok"))
        assertEquals("pro", done.getString("plan"))
        last("onEntitlement").run { assertEquals("pro", getString("plan")); assertTrue(getBoolean("isPro")) }
        assertEquals(null, a.resumeTask)
    }

    /** Like [ask] for onPurchaseResult, moving the main looper's clock so the 12 x 1 s poll runs. */
    private fun awaitPurchase(action: () -> Unit): JSONObject {
        scripts.clear()
        action()
        // Each of up to 600 rounds moves the looper clock by 250 ms so that delayed posts run,
        // which is 150 s of looper time. It then sleeps 20 ms of real time so background threads
        // can post back.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            if (scripts.any { it.contains("window.onPurchaseResult(") }) return last("onPurchaseResult")
            Thread.sleep(20)
        }
        throw AssertionError("no onPurchaseResult: $scripts")
    }

    @Test
    fun restoreJobAndSessionRefused() {
        val a = online()
        val b = Harness.bridge(a)
        val email = signIn(b)
        // createOrder suspends, so runBlocking is used, and getOrThrow fails the test if no order
        // was made; after markPaid, restore must find the paid order.
        val order = runBlocking { (a.paymentGateway as BillingClient).createOrder("pro_month_202610", "dev-x", "app") }.getOrThrow()
        assertTrue(be.markPaid(order.orderId))
        val e = ask("onEntitlement") { b.restore() }
        assertEquals("pro", e.getString("plan"))
        assertTrue(e.getBoolean("isPro"))
        val prefs = a.getSharedPreferences("stepview_entitlement", 0)
        assertEquals("pro", prefs.getString("plan", null))
        // A 401 clears the cache and signs the user out.
        be.revokeSessions(email)
        assertFalse(ask("onUserChanged") { b.restore() }.getBoolean("loggedIn"))
        assertFalse(a.authManager.isLoggedIn())
        assertFalse(prefs.contains("plan"))
        // This gives the follow-up onEntitlement time to arrive after the sign-out.
        Harness.settle(500)
        assertFalse(last("onEntitlement").getBoolean("isPro"))
    }

    @Test
    fun tokensJob() {
        val a = online()
        val b = Harness.bridge(a)
        signIn(b)
        // A new account starts with 0 tokens.
        assertEquals(0, ask("onTokenBalance") { b.getTokenBalance() }.getInt("balance"))
        val code = "R${System.nanoTime()}"
        be.addRedeemCode(code, 40)
        ask("onRedeemResult") { b.redeemToken(code) }.run { assertTrue(getBoolean("ok")); assertEquals(40, getInt("balance")) }
        // The same code is refused a second time.
        assertFalse(ask("onRedeemResult") { b.redeemToken(code) }.getBoolean("ok"))
        // Unlocking takes the balance from 40 to 10, which is 30 tokens, and turns the plan pro.
        val u = ask("onUnlockResult") { b.tokenUnlock("pro_month_202610") }
        assertTrue(u.getBoolean("ok"))
        assertEquals(10, u.getInt("balance"))
        last("onEntitlement").run { assertEquals("pro", getString("plan")); assertTrue(getBoolean("isPro")) }
    }
}
