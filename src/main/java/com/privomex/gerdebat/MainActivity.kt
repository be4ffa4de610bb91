/*
 * Shows one website in a full-screen WebView inside a pull-to-refresh layout. Links to other hosts
 * or non-https addresses open in other apps. A failed main-page load shows a built-in offline page
 * instead. Files the page offers for download go to the system DownloadManager along with the
 * page's cookies and user agent. Their ids are kept in a set, so the completion receiver only
 * opens files this activity queued. Back presses go to the page first, then to WebView history.
 * Lifecycle callbacks pause and resume the WebView, flush cookies and save its state.
 */
package com.privomex.gerdebat

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Filled with the ids from enqueue and emptied by the receiver, so each download is opened at
     * most once. Downloads that finish after onDestroy are never opened.
     */
    private val downloads = mutableSetOf<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this).apply { setBackgroundColor(Color.parseColor("#0B0D11")) }
        swipe = SwipeRefreshLayout(this).apply {
            addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            setColorSchemeColors(Color.parseColor("#1FBD6E"))
            setProgressBackgroundColorSchemeColor(Color.parseColor("#1A1E26"))
            setOnRefreshListener { web.reload() }
            // só puxa quando já está no topo do conteúdo
            setOnChildScrollUpCallback { _, _ -> web.canScrollVertically(-1) }
        }
        setContentView(swipe)

        CookieManager.getInstance().setAcceptCookie(true)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = true
            // Keeps the WebView's default agent and adds the app name and version after it.
            userAgentString = "$userAgentString GerdebatApp/${BuildConfig.VERSION_NAME}"
        }
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // links fora do site abrem em outro app
                return if (u.host != "webapp.example" || u.scheme != "https") {
                    try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                    true
                } else false
            }
            override fun onPageFinished(view: WebView, url: String) {
                // Stops the spinner started by a pull-to-refresh.
                swipe.isRefreshing = false
                CookieManager.getInstance().flush()
            }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Errors for images, scripts and other subresources are ignored, so one broken
                // asset does not replace the whole page.
                if (!req.isForMainFrame) return
                swipe.isRefreshing = false
                // The site's origin is used as the base URL, so the offline page runs as part of
                // that site.
                view.loadDataWithBaseURL("https://webapp.example/", OFFLINE, "text/html", "utf-8", null)
            }
        }

        // Downloads
        web.setDownloadListener { url, ua, disposition, mime, _ ->
            download(url, ua, disposition, mime)
        }
        // Exported so the broadcast from the system download service can reach it. onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(
            this, onDownload,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )

        // Restoring the saved state instead of loading the home page keeps the current page and
        // history after the activity is recreated.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl("https://webapp.example/")
    }

    private fun download(url: String, ua: String, disposition: String?, mime: String?) {
        // A missing MIME type is treated as PDF, which also sets the extension guessFileName
        // picks.
        val mt = if (mime.isNullOrBlank()) "application/pdf" else mime
        val fn = URLUtil.guessFileName(url, disposition, mt)
        try {
            val req = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mt)
                .setTitle(fn)
                .addRequestHeader("User-Agent", ua)
                // repassa os cookies da página para o download
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn)
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            downloads.add(dm.enqueue(req))
            toast("Baixando $fn…")
        } catch (e: Exception) {
            // If building or enqueuing the request throws, the URL goes to another app. A toast
            // appears only if that also fails.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            catch (_: Exception) { toast("Falha ao baixar") }
        }
    }

    private val onDownload = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // Skips completions this activity did not queue, including -1 when the extra is
            // missing.
            if (!downloads.remove(id)) return
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // A null URI means the download did not succeed, so nothing is opened.
            val uri = dm.getUriForDownloadedFile(id) ?: return
            // The read grant lets the chosen viewer open the content URI.
            val open = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, dm.getMimeTypeForDownloadedFile(id) ?: "application/pdf")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try { startActivity(Intent.createChooser(open, "Abrir PDF").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            catch (_: Exception) { toast("PDF salvo em Downloads") }
        }
    }

    // Botão voltar: a página trata primeiro (gbBack); senão volta no histórico ou fecha
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The result comes back JSON-encoded, so only a truthy gbBack() gives "1" and consumes the
        // press.
        web.evaluateJavascript("(window.gbBack && window.gbBack()) ? 1 : 0") { v ->
            if (v != "1") {
                if (web.canGoBack()) web.goBack() else super.onBackPressed()
            }
        }
    }

    /**
     * Asks the page to refresh itself, but only if it defines window.refresh.
     */
    override fun onResume() { super.onResume(); web.onResume(); web.evaluateJavascript("window.refresh && window.refresh(true)",null) }
    /**
     * Cookies are flushed to storage before the activity may be stopped or killed.
     */
    override fun onPause() { web.onPause(); CookieManager.getInstance().flush(); super.onPause() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }
    override fun onDestroy() {
        try { unregisterReceiver(onDownload) } catch (_: Exception) {}
        web.destroy()
        super.onDestroy()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        // A self-contained page whose colors match the WebView background. Its button goes back to
        // the home URL.
        private const val OFFLINE = """<html><head><meta name="viewport" content="width=device-width,initial-scale=1"></head>
<body style="margin:0;background:#0B0D11;color:#E8EBF0;font-family:sans-serif;display:flex;
  align-items:center;justify-content:center;height:100vh;text-align:center">
  <div style="padding:24px"><div style="font-size:48px">📶</div>
  <h2 style="margin:12px 0 6px">Sem conexão</h2>
  <p style="color:#8B929E;margin:0 0 20px">Verifique a internet e tente de novo.</p>
  <button onclick="location.href='https://webapp.example/'"
    style="background:#1FBD6E;border:0;color:#04150C;font-weight:800;font-size:17px;
    padding:14px 28px;border-radius:14px">Tentar de novo</button></div>
</body></html>"""
    }
}
