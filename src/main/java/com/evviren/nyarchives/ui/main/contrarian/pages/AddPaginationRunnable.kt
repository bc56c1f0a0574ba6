/*
 * Runs one pagination step for a contrarian page fragment. When the fragment's current pagination
 * differs from the last one handled, it asks the view model to refresh. Then, on the UI thread, it
 * opens any pending deeplinked article in its single-column view and hides the main progress
 * indicator, or shows an error alert if the refresh fails.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages

import android.view.View

import com.evviren.nyarchives.data.contrarian.style.NewsStyle
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.contrarian.singleColumn.ContrarianSingleColumnFragment

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert

internal class AddPaginationRunnable(private val pagination: ContrarianPageFragment.OnContrarianPagePagination,
                                     private val lastColumnDetected: NewsStyle.Column?) : Runnable {
    override fun run() {
        // lastNumber is updated before the refresh finishes, so another run for the same
        // pagination is skipped even while the first is pending or after it failed.
        if (pagination.fragment.lastNumber != pagination.fragment.currentPagination) {
            pagination.fragment.lastNumber = pagination.fragment.currentPagination

            pagination.fragment.viewModel.refresh(pagination.fragment.currentPagination, lastColumnDetected).successUi {
                // The deeplink is only handled once at least one decoded column has been
                // published; otherwise this step leaves the progress indicator as it is.
                if (pagination.fragment.deeplinkingHandler.shouldHandleAContrarianArticleDeeplink() &&
                        pagination.fragment.viewModel.configured) {

                    // contentId is force-unwrapped, so a pending deeplink without a navigation
                    // action or content id throws here.
                    val foundArticle = pagination.fragment.viewModel.retrieveSpecificArticleById(pagination.fragment.deeplinkingHandler.currentDeeplinkType?.navigationAction?.contentId!!)

                    if (foundArticle != null) {
                        ContrarianSingleColumnFragment.showForColumn(pagination.fragment.viewModel.pageName,
                                NewsStyle.Column.forColumnName(foundArticle.column)!!, foundArticle.contentfulId)

                        pagination.fragment.deeplinkingHandler.markCurrentDeeplinkStatusAsFinished()

                        EventBus.getDefault().post(MainFragment.MainProgressVisibility(View.INVISIBLE))
                    } else{
                        EventBus.getDefault().post(MainFragment.MainProgressVisibility(View.INVISIBLE))
                    }
                }
            }.failUi {
                // With a detached fragment the context is null and no alert is shown.
                pagination.fragment.context?.alert(ErrorDialogBuilder)?.show()
            }
        }
    }
}
