/*
 * Exercises the newspaper section of the running app on the content that the sign-in's refresh
 * loaded: its pages of columns, the article reader, links inside articles, films and the Top 40
 * chart. Tests reach the section through the drawer, a link or a SwitchToContrarian event, then
 * use the helpers below. page waits for a configured page fragment by name. scrollView, articles,
 * articleText, drawn and players read what a page shows, and tap, drag and narrow act on it.
 * assertReaderAt waits for the single-column reader. Every wait goes through host.runUntil, so
 * asynchronous loading and layout finish before each check.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.text.StaticLayout
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.evviren.nyarchives.AppHost
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.charts.Chart
import com.evviren.nyarchives.data.contrarian.style.NewsStyle
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.PlayerHost
import com.evviren.nyarchives.playlist.PlaylistFactory
import com.evviren.nyarchives.textParser.ContentfulParser
import com.evviren.nyarchives.textParser.span.LinkSpan
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.components.NYScrollView
import com.evviren.nyarchives.ui.main.contrarian.components.ContrarianArticleComponent
import com.evviren.nyarchives.ui.main.contrarian.components.ContrarianArticleTextComponent
import com.evviren.nyarchives.ui.main.contrarian.components.ContrarianMarkdownComponent
import com.evviren.nyarchives.ui.main.contrarian.pages.ContrarianPageFragment
import com.evviren.nyarchives.ui.main.contrarian.pages.charts.ChartRecylerViewAdapter
import com.evviren.nyarchives.ui.main.contrarian.pages.charts.top40.Top40ChartPosition
import com.evviren.nyarchives.ui.main.contrarian.singleColumn.ContrarianSingleColumnFragment
import com.evviren.nyarchives.ui.main.contrarian.singleColumn.ContrarianSingleColumnScrollView
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.ui.main.moviePlayer.MoviePlayer

import nl.komponents.kovenant.ui.successUi
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The newspaper and its charts in the running app, on the pages that the refresh loads from the servers' stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NewspaperTest {
    private lateinit var host: AppHost

    @After
    fun stop() = host.stop()

    @Test
    fun aPageShowsItsColumnsGrowsAtAColumnsBottomAndOpensTheTappedArticle() {
        host = AppHost()
        host.openDrawerItem(R.id.nav_newspaper)
        // page-1 is the front page; page waits until its fragment is configured.
        val front = scrollView(page("page-1"))
        // Three columns of one article each.
        assertEquals(listOf(listOf("article-letter-river"), listOf("article-barn-tapes"), listOf("article-tour-dates")),
            front.columnComponents.map { column -> column.column.articles.map { it.contentfulId } })

        // Moving the pager to its second item brings up page-2.
        paper().requireView().findViewById<ViewPager>(R.id.contrarianPager).currentItem = 1
        val records = scrollView(page("page-2"))
        assertTrue(ContrarianTheme.isDarkMode())
        // The left column starts with three articles.
        assertEquals(listOf("article-road-diary", "article-road-diary-2", "article-road-diary-3"), articles(records))
        // The column's bottom is in view: scrolling brings its next article.
        records.scrollTo(0, 1)
        // A fourth article is appended to the left column.
        host.runUntil { articles(records).size == 4 }
        assertEquals("article-records-lantern", articles(records).last())

        // Waits until measuring is done and the content has height, so the frames used below are
        // final.
        host.runUntil { records.isDoneMeasuring() && records.contentSize.height > 0 }
        val left = records.columnComponents.first()
        // The left column's second article, road-diary-2.
        val tapped = left.children.filterIsInstance<ContrarianArticleComponent>()[1]
        // A scroll that starts on an article opens nothing.
        drag(records, left.frame.left + tapped.frame.centerX(), left.frame.top + tapped.frame.centerY() - records.scrollY)
        host.run(500)
        assertTrue(host.navigator.screens.last() !is ContrarianSingleColumnFragment)
        // Tapped at the same point. Frames are in column coordinates, so the column's left and top
        // are added and the scroll is subtracted to get view coordinates.
        tap(records, left.frame.left + tapped.frame.centerX(), left.frame.top + tapped.frame.centerY() - records.scrollY)
        assertReaderAt("article-road-diary-2")

        // The barn tapes' album link opens the album.
        val barnTapes = front.columnComponents[1].column.articles.single().articleText
        // Clicks the article's only LinkSpan as if from the front view. The click starts an
        // activity, which Robolectric records instead of launching.
        barnTapes.getSpans(0, barnTapes.length, LinkSpan::class.java).single().onClick(front)
        // Feeds the recorded intent back to the running app as a new intent, as the system would
        // deliver the link.
        host.app.newIntent(shadowOf(host.activity).nextStartedActivity)
        host.runUntil { host.top() is AlbumDetailsFragment }
        assertEquals("album-prairie-lights", host.top().requireArguments().getString(AlbumDetailsFragment.AlbumIdArgument))
    }

    @Test
    fun aPageDrawsItsArticlesWholeAndItsFilmsOnceAtAnyWidth() {
        host = AppHost()
        host.openDrawerItem(R.id.nav_newspaper)
        val front = scrollView(page("page-1"))
        // The front page's article shows its text, not its excerpt.
        val barnTapes = front.columnComponents[1].children.filterIsInstance<ContrarianArticleComponent>().single()
        // The component holds the article's full text as its markdown.
        assertEquals(barnTapes.article.articleText, articleText(barnTapes).markdown)
        // The tour article's film has one player, at a new width too.
        host.runUntil { players(front) == 1 }
        // After the relayout at the new width there is still only one MoviePlayer.
        narrow(front)
        assertEquals(1, players(front))

        paper().requireView().findViewById<ViewPager>(R.id.contrarianPager).currentItem = 1
        val records = scrollView(page("page-2"))
        host.runUntil { records.isDoneMeasuring() }
        // The night session's three lines over two columns are all drawn.
        val night = articleText(records.columnComponents[1].children.filterIsInstance<ContrarianArticleComponent>().single())
        // The markdown without white space must equal the drawn text without white space, so no
        // character is lost between the two columns' layouts.
        assertEquals(night.markdown.toString().filterNot { it.isWhitespace() }, drawn(night))
        // A stray semicolon in an article's inline style is passed over.
        assertEquals("Road", ContentfulParser("<p style=\"text-align: center; ;\">Road</p>", null).decode().toString())

        // The night session's film has one player in the reader, at a new width too.
        ContrarianSingleColumnFragment.showForColumn("page-2", NewsStyle.Column.Center, "article-night-session")
        // The reader was opened directly for page-2's centre column at the night session.
        host.runUntil { host.navigator.screens.last() is ContrarianSingleColumnFragment }
        val reader = host.navigator.screens.last().requireView().findViewById<ContrarianSingleColumnScrollView>(R.id.single_column_scroll_view)
        host.runUntil { players(reader) == 1 }
        narrow(reader)
        assertEquals(1, players(reader))
    }

    @Test
    fun top40ListsItsPositionsAnUnpaidTapBringsTheFreeAlertAndAPlayingRowKeepsItsPlayerButton() {
        host = AppHost()
        EventBus.getDefault().post(MainFragment.SwitchToContrarian(3))
        var list: RecyclerView? = null
        host.runUntil {
            // Searches every child fragment of the newspaper for the track list, since the holding
            // page is not known in advance. The wait ends once six rows are laid out.
            list = paper().childFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<RecyclerView>(R.id.trackRecyclerView) }
            list?.childCount == 6
        }
        assertTrue(paper().viewModel.createPageTitles(host.activity).map { it.toString() }.containsAll(listOf("TOP 10", "TOP 40")))
        // Children 2 to 4 are the rows labelled 1, 2 and 3; the two children before them are not
        // chart positions.
        val rows = (2..4).map { list!!.getChildAt(it) }
        assertEquals(listOf("1", "2", "3"), rows.map { it.findViewById<TextView>(R.id.position_label).text.toString() })
        assertEquals(listOf("Harvest Wind", "River Town", "Lantern Song"), rows.map { it.findViewById<TextView>(R.id.title_label).text.toString() })
        // An unpaid user's tap on a row brings the freeAlert dialog.
        rows[0].performClick()
        val main = host.activity.supportFragmentManager.fragments.single { it is MainFragment }
        host.runUntil { main.childFragmentManager.findFragmentByTag("freeAlert") != null }

        // While a charted track plays, its row keeps the player button, tick after tick.
        PlaylistFactory.top40Playlist(host.activity, (list!!.adapter as ChartRecylerViewAdapter).items.map { it as Top40ChartPosition })
            .successUi { GlobalContext.get().get<MusicPlayer>().playPlaylist(it) }
        // Three ticks, each advancing the player and then the app by one second, with the row at
        // adapter position 2 checked after every tick.
        repeat(3) {
            PlayerHost.run(1000)
            host.run(1000)
            assertEquals(View.VISIBLE, list!!.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.player_button).visibility)
        }
    }

    @Test
    fun aTop40ThatFailsToLoadIsReported() {
        host = AppHost()
        // No Top 40 is stored yet.
        GlobalContext.get().get<NYDatabase>().use { Chart.deleteChart(this, Chart.ChartType.Top40) }
        EventBus.getDefault().post(MainFragment.SwitchToContrarian(3))
        // The failure shows up as an Analytics log naming Top40ChartModel.
        host.runUntil { ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("ea=Top40ChartModel") } }
    }

    @Test
    fun aNewsArticleLinkOpensThatArticle() {
        host = AppHost()
        // The link names page 2 and N_008, which the reader shows as article-road-diary-2.
        host.app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nyarchives://news/article/2/N_008")))
        assertReaderAt("article-road-diary-2")
    }

    /**
     * Once the section is open, the newspaper is the navigator's first screen.
     */
    private fun paper() = host.navigator.screens.first() as ContrarianFragment

    /**
     * Polls until a configured page with that name is among the newspaper's child fragments.
     * runUntil returns only once the lambda is true, so page is set afterwards.
     */
    private fun page(title: String): ContrarianPageFragment {
        var page: ContrarianPageFragment? = null
        host.runUntil {
            page = paper().childFragmentManager.fragments.filterIsInstance<ContrarianPageFragment>()
                .firstOrNull { it.viewModel.configured && it.viewModel.pageName == title }
            page != null
        }
        return page!!
    }

    private fun scrollView(page: ContrarianPageFragment) = page.requireView().findViewById<ArticleScrollView>(R.id.article_scroll_view)

    /**
     * Contentful ids of the left column's articles, in order.
     */
    private fun articles(view: ArticleScrollView) = view.columnComponents.first().column.articles.map { it.contentfulId }

    /**
     * A down and an up 50 ms apart at the same point, in the view's coordinates, so the view sees
     * a tap.
     */
    private fun tap(view: ArticleScrollView, x: Int, y: Int) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
    }

    /** A finger put down at (x, y) that moves up by 40 pixels, then lifts. */
    private fun drag(view: ArticleScrollView, x: Int, y: Int) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x.toFloat(), y - 40f, 0))
        // The lift comes 500 ms after the down, so the gesture is a slow move rather than a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, x.toFloat(), y - 40f, 0))
    }

    /**
     * single throws if the article holds zero or several text components.
     */
    private fun articleText(article: ContrarianArticleComponent) = article.children.filterIsInstance<ContrarianArticleTextComponent>().single()

    /** The text that the component's columns draw, without white space. */
    @Suppress("UNCHECKED_CAST")
    private fun drawn(text: ContrarianArticleTextComponent) = (ContrarianMarkdownComponent::class.java.getDeclaredField("staticLayouts")
        .apply { isAccessible = true }.get(text) as List<StaticLayout?>).filterNotNull()
        .joinToString("") { it.text.subSequence(it.getLineStart(0), it.getLineEnd(it.lineCount - 1)) }.filterNot { it.isWhitespace() }

    /**
     * Counts only the direct children that are MoviePlayer views.
     */
    private fun players(view: NYScrollView) = (0 until view.childCount).count { view.getChildAt(it) is MoviePlayer }

    /** The view is given a narrower width, as its parent would, and laid out at it. */
    private fun narrow(view: NYScrollView) {
        // The width before the change, used to detect the new layout.
        val width = view.measuredWidth
        // Set 90 pixels narrower through the layout params, so the next layout pass measures the
        // view at that width.
        view.layoutParams = view.layoutParams.apply { this.width = width - 90 }
        // Waits until the measured width has changed and the content has been laid out to that
        // same width.
        host.runUntil { view.measuredWidth != width && view.contentSize.width == view.measuredWidth }
    }

    /** The single-column reader is on top, scrolled to the article. */
    private fun assertReaderAt(articleId: String) {
        host.runUntil { host.navigator.screens.last() is ContrarianSingleColumnFragment }
        val column = host.navigator.screens.last().requireView().findViewById<ContrarianSingleColumnScrollView>(R.id.single_column_scroll_view)
        // The reader's component for the article, or null while the column is not built yet.
        fun article() = column.columnComponent?.children?.filterIsInstance<ContrarianArticleComponent>()?.firstOrNull { it.article.contentfulId == articleId }
        // Waits until the article exists and the reader has scrolled away from the top.
        host.runUntil { article() != null && column.scrollY > 0 }
        // The article's top sits exactly at the reader's scroll position.
        assertEquals(article()!!.frame.top, column.scrollY)
    }
}
