/*
 * Base for the app's Robolectric tests: before each test it starts a StubServer on a free port and
 * points the app's stored server URL at it, and it stops the server afterwards. Network replies
 * are posted to the main looper, so await pumps that looper until a condition holds, and sign-in,
 * activity waits and callback capture all build on it. Top-level helpers walk view trees, gather
 * texts and bind RecyclerView rows by hand.
 */
package com.melrelin.hospital

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melrelin.hospital.api.ApiClient
import com.melrelin.hospital.stub.StubServer
import com.melrelin.hospital.ui.LoginActivity
import com.melrelin.hospital.ui.MainActivity
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs each test against the stub server started in-process, with the app pointed at it through its
 * own server URL setting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Set in startServer; subclasses read it for baseUrl and to edit its data.
     */
    lateinit var server: StubServer
    val session get() = MelrelinHospitalApp.instance.sessionManager

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server = StubServer(0).apply { start() }
        session.setServerUrl(server.baseUrl)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds, since ApiClient posts its results there. */
    fun await(what: String, condition: () -> Boolean) {
        // Ten seconds of wall time; each pass sleeps 10 ms for the worker thread, then runs the
        // tasks queued on the main looper.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Signs in through the login screen and returns the dashboard it opens. */
    fun signIn(username: String = DEMO_USER, password: String = DEMO_PASSWORD): MainActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_username).setText(username)
        login.findViewById<EditText>(R.id.et_password).setText(password)
        login.findViewById<View>(R.id.btn_login).performClick()
        await("sign-in") { login.isFinishing }
        return open(MainActivity::class.java)
    }

    /**
     * setup runs create, start and resume, so the screen is showing and its first loads have
     * begun.
     */
    fun <A : Activity> open(type: Class<A>): A = Robolectric.buildActivity(type).setup().get()

    /** Calls ApiClient and waits for its answer: the result, or the error text. */
    fun <T> call(request: (ApiClient.ApiCallback<T>) -> Unit): Any? {
        // The callback runs on the main looper, the thread await pumps, so these locals need no
        // locking.
        var answer: Any? = null
        var done = false
        request(object : ApiClient.ApiCallback<T> {
            override fun onSuccess(result: T) { answer = result; done = true }
            override fun onError(error: String) { answer = error; done = true }
        })
        await("the server's answer") { done }
        return answer
    }

    companion object {
        const val DEMO_USER = StubServer.DEMO_USER
        const val DEMO_PASSWORD = StubServer.DEMO_PASSWORD
    }
}

/**
 * The newest started activity that matches, waited for since some start after a server call; others
 * started meanwhile (sign-in's dashboard, its permission request) are passed over.
 */
fun AppTest.started(a: Activity, match: (Intent) -> Boolean): Intent {
    var intent: Intent? = null
    // nextStartedActivity pops one intent per call and returns null once none remain, which ends
    // the sequence; non-matching intents popped on the way are gone.
    await("an activity to start") { intent = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull(match); intent != null }
    return intent!!
}

/** Opens a record screen and waits until its first load has ended, the spinner being off again. */
fun <A : Activity> AppTest.load(type: Class<A>): A = open(type).also { a ->
    await("${type.simpleName}'s records") { !a.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing }
}

/** A view and everything under it, depth first, in screen order. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** Every text under a view, buttons' labels included, in reading order. */
fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Clicks the first text view under v whose text equals the label, and throws if none does.
 */
fun click(v: View, label: String) = views(v).filterIsInstance<TextView>().first { it.text == label }.performClick()

/** Builds and binds every row of the screen's list as the RecyclerView would, and returns them. */
fun rows(a: Activity): List<View> {
    // The first RecyclerView in the window, depth first.
    val list = views(a.window.decorView).filterIsInstance<RecyclerView>().first()
    @Suppress("UNCHECKED_CAST")
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // Each row gets a fresh holder, so the result does not depend on the list's own layout or
    // recycling.
    return (0 until adapter.itemCount).map { i ->
        adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
    }
}

/** The rows the list itself lays out and binds, so their clicks reach the adapter as a tap would. */
fun shownRows(list: RecyclerView): List<View> {
    // measure(0, 0) leaves the size unbounded, and a 1000 by 20000 layout gives room for every
    // row, so the list attaches its children and their clicks go through the adapter's listeners.
    list.measure(0, 0)
    list.layout(0, 0, 1000, 20000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}
