/*
 * Tests MainActivity under Robolectric. Each test builds a fresh activity, takes the
 * SwipeRefreshLayout at the content root and the single WebView inside it, then drives the
 * WebView's client, download listener and JavaScript callbacks through Robolectric shadows. The
 * tests assert on started intents, toasts, DownloadManager requests and evaluated scripts. A
 * finished download is simulated by broadcasting ACTION_DOWNLOAD_COMPLETE and draining the main
 * looper, so the activity's receiver has run before any assertion.
 */
package com.privomex.gerdebat

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.util.Pair
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.reflect.Proxy

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

/**
 * Stands in for the phone's download service: Robolectric's DownloadManager has no media type column,
 * so the MIME type of a finished download is the one its request was queued with.
 */
@Implements(DownloadManager::class)
class DownloadService : ShadowDownloadManager() {
    /**
     * An id with no queued request yields null, and so does a request queued without a MIME type.
     */
    @Implementation fun getMimeTypeForDownloadedFile(id: Long) = getRequest(id)?.let { shadowOf(it).mimeType?.toString() }
}

/**
 * The shadow list installs DownloadService for every test, so MIME lookups on finished downloads
 * go through it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadService::class])
class MainActivityTest {
    private val site = "https://webapp.example/"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * As a getter it fetches the service on each use, which keeps it current after start(state)
     * builds a new activity.
     */
    private val dm get() = app.getSystemService(DownloadManager::class.java)!!
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var web: WebView
    /**
     * This reads the current web field each time, so it follows the WebView of a restarted
     * activity.
     */
    private val client get() = shadowOf(web).webViewClient

    @Before fun start() = start(null)

    private fun start(state: Bundle?) {
        // A non-null Bundle goes into onCreate as saved state, which the lifecycle test uses to
        // check restoring.
        screen = Robolectric.buildActivity(MainActivity::class.java).run { if (state == null) setup() else setup(state) }
        swipe = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SwipeRefreshLayout
        // single() fails the test if the layout holds no WebView or more than one.
        web = (0 until swipe.childCount).map(swipe::getChildAt).filterIsInstance<WebView>().single()
    }

    /**
     * A dynamic proxy answers getUrl with the parsed URL, and every other method, such as
     * isForMainFrame, with the mainFrame flag.
     */
    private fun req(url: String, mainFrame: Boolean = true) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "getUrl") Uri.parse(url) else mainFrame } as WebResourceRequest

    /**
     * Each call pops one recorded intent, so a second call returns the next one, or null once none
     * is left.
     */
    private fun started() = shadowOf(screen.get()).nextStartedActivity

    /**
     * The listener gets a fixed user agent, a Content-Disposition naming report.pdf and a content
     * length of 0. The MIME type stays null unless one is given.
     */
    private fun download(url: String, mime: String? = null) =
        shadowOf(web).downloadListener.onDownloadStart(url, "UA/1", "attachment; filename=\"report.pdf\"", mime, 0)

    private fun finished(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The broadcast is delivered only when the main looper is drained, so the receiver has run
        // by the time this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun opensSite() {
        assertEquals(site, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" GerdebatApp/1.0.0"))
    }

    /**
     * A path on the site stays inside the WebView, while another host and the same host over http
     * both leave it, so both the scheme and the host are compared.
     */
    @Test fun linksLeavingTheSiteOpenElsewhere() {
        assertFalse(client.shouldOverrideUrlLoading(web, req(site + "a")))
        assertNull(started())
        for (url in listOf("https://other.example/", "http://webapp.example/a")) {
            assertTrue(client.shouldOverrideUrlLoading(web, req(url)))
            started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(url, it.dataString) }
        }
    }

    @Test fun pullReloadsAndFinishedPageStopsSpinner() {
        // The listener field is private, so reflection fires onRefresh just as a pull gesture
        // would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        swipe.isRefreshing = true
        client.onPageFinished(web, site)
        assertFalse(swipe.isRefreshing)
    }

    @Test fun offlinePageOnMainFrameErrorOnly() {
        val err = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // A failed subresource (mainFrame false) must not replace the page, so no data load is
        // recorded.
        client.onReceivedError(web, req(site + "a.js", false), err)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        swipe.isRefreshing = true
        client.onReceivedError(web, req(site), err)
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals(site, page.baseUrl)
        // The offline page is loaded with the site as base URL and links back to the site for a
        // retry.
        assertTrue(page.data.contains("Sem conexão") && page.data.contains("location.href='$site'"))
        assertFalse(swipe.isRefreshing)
    }

    /**
     * The cookie set for the site must come back as a Cookie header after the User-Agent. With no
     * MIME type given, the request still carries application/pdf.
     */
    @Test fun downloadQueuesRequestWithPageHeaders() {
        CookieManager.getInstance().setCookie(site, "s=1")
        download(site + "get?id=2")
        assertEquals(1, shadowOf(dm).requestCount)
        val req = shadowOf(shadowOf(dm).getRequest(0))
        assertEquals(site + "get?id=2", req.uri.toString())
        assertEquals("application/pdf", req.mimeType)
        assertEquals("report.pdf", req.title)
        assertEquals(listOf(Pair("User-Agent", "UA/1"), Pair("Cookie", "s=1")), req.requestHeaders)
        assertTrue(req.destination.toString().endsWith("/${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))
        assertEquals("Baixando report.pdf…", ShadowToast.getTextOfLatestToast())
    }

    /**
     * An ftp URL is not queued; it goes out as a VIEW intent instead. With checkActivities(true),
     * a start that nothing resolves throws, so the second attempt ends in the failure toast.
     */
    @Test fun refusedDownloadGoesToAnotherApp() {
        download("ftp://webapp.example/report.pdf")
        assertEquals(0, shadowOf(dm).requestCount)
        assertEquals("ftp://webapp.example/report.pdf", started().dataString)
        shadowOf(app).checkActivities(true)
        download("ftp://webapp.example/report.pdf")
        assertEquals("Falha ao baixar", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The shadow numbers requests from 0, so id 7 matches nothing and opens nothing. The chooser
     * keeps its PDF title even for text/csv, and a repeated broadcast for id 0 opens nothing
     * again.
     */
    @Test fun finishedDownloadOpensOnce() {
        download(site + "data", "text/csv")
        shadowOf(shadowOf(dm).getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        finished(7)
        assertNull(started())
        finished(0)
        val chooser = started()
        assertEquals("Abrir PDF", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val open = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(dm.getUriForDownloadedFile(0), open.data)
        assertEquals("text/csv", open.type)
        finished(0)
        assertNull(started())
    }

    /**
     * With no activity able to view the file, the user gets a toast saying where the download was
     * saved.
     */
    @Test fun finishedDownloadWithNoViewerIsToasted() {
        download(site + "data")
        shadowOf(shadowOf(dm).getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(app).checkActivities(true)
        finished(0)
        assertEquals("PDF salvo em Downloads", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The page is asked first: "1" means it handled back, "0" goes back in history if it can and
     * otherwise finishes the activity.
     */
    @Test fun backAsksThePageFirst() {
        val shadow = shadowOf(web)
        screen.get().onBackPressed()
        assertEquals("(window.gbBack && window.gbBack()) ? 1 : 0", shadow.lastEvaluatedJavascript)
        val answer = shadow.lastEvaluatedJavascriptCallback
        answer.onReceiveValue("1")
        assertEquals(0, shadow.goBackInvocations)
        assertFalse(screen.get().isFinishing)
        shadow.setCanGoBack(true)
        answer.onReceiveValue("0")
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(screen.get().isFinishing)
        shadow.setCanGoBack(false)
        answer.onReceiveValue("0")
        assertTrue(screen.get().isFinishing)
    }

    @Test fun lifecycle() {
        // Overwriting the last evaluated script first proves the script asserted below was sent by
        // pause and resume.
        web.evaluateJavascript("0", null)
        screen.pause().resume()
        assertEquals("window.refresh && window.refresh(true)", shadowOf(web).lastEvaluatedJavascript)

        shadowOf(web).pushEntryToHistory(site + "page")
        // The history entry pushed above is saved, so the restored activity can reload it.
        val state = Bundle().also(screen::saveInstanceState)
        screen.pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        // Destroying the activity must also unregister its download-complete receiver.
        assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })

        start(state)
        // A restored activity loads its last page from the saved history instead of the site root.
        assertEquals(site + "page", shadowOf(web).lastLoadedUrl)
    }
}
