/*
 * Shows the details of one book, loaded by an id passed in the fragment's arguments through a
 * BookDetailsModel. onCreate reports an analytics view, and onCreateView marks the view as new.
 * onActivityCreated observes the model's LiveData and starts loading only if the model holds no
 * book yet. On the first value after each view is inflated, it calls populateLayout, and the build
 * overrides read the loaded book from the model. The toolbar title is set on every value and
 * cleared in onDestroyView.
 */
package com.evviren.nyarchives.ui.main.details.bookDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.book.Book
import com.evviren.nyarchives.extensions.setTypwritterStyleTitle
import com.evviren.nyarchives.navigation.NavigationAction
import com.evviren.nyarchives.navigation.NavigationLauncher
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.main.AlternativeBackgroundFragment
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.main.contrarian.ContrarianNavigationFragment
import com.evviren.nyarchives.ui.main.details.ItemDetailsFragment
import com.evviren.nyarchives.ui.main.details.albumDetails.ButtonInfoView
import java.lang.ref.WeakReference
import nl.komponents.kovenant.ui.failUi
import org.jetbrains.anko.alert

class BookDetailsFragment : ItemDetailsFragment(), AlternativeBackgroundFragment, NYStyledToolbar {
  companion object {
    const val BookIdKey = "BookIdKey"

    /**
     * Does nothing when there is no current navigator or its weak reference has been cleared.
     */
    fun showForId(contentfulId: String) {
      SectionNavigationFragment.currentNavigator?.get()?.push(
          BookDetailsFragment().also {
            it.arguments = Bundle().also {
              it.putString(BookIdKey, contentfulId)
            }
          }
      )
    }
  }

  private lateinit var viewModel: BookDetailsModel
  private var firstTime = false

  override val toolbarStyle get() = ToolbarStyle.clearToolbarWithTitle(null)
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A known id reports "Details: " plus the book's name, an unknown id reports the raw id, and a
    // missing argument reports "Details: Unknown".
    val eventName = arguments?.getString(BookIdKey)?.let { id ->
      Book.nameForObjectWithID(id) ?: id
    } ?: "Unknown"
    Analytics.reportView("Details: $eventName")
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Reset on each inflation so that populateLayout runs once per new view, not on every LiveData
    // value.
    firstTime = true
    SectionNavigationFragment.currentNavigator?.get()?.changeSearchTheme(true)
    return inflater.inflate(R.layout.fragment_album_details, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    viewModel = ViewModelProviders.of(this).get(BookDetailsModel::class.java)
    viewModel.bookDetails.observe(this, Observer {
      SectionNavigationFragment.currentNavigator?.get()?.toolbar?.setTypwritterStyleTitle(viewModel.title)
      // Inside the contrarian section, the parent shows the title, the toolbar gets the paper
      // background and the scroll view's padding is removed.
      if (parentFragment is ContrarianNavigationFragment) {
        (parentFragment as? ContrarianNavigationFragment)?.displayTitleFromSearchCategory(true, viewModel.title)
        SectionNavigationFragment.currentNavigator?.get()?.toolbar?.background = resources.getDrawable(R.drawable.paper_left_repeat)
        (view?.findViewById<View>(R.id.sv_album) as? ScrollView)?.setPadding(0, 0, 0, 0)
      }
      if (firstTime) {
        populateLayout()
        firstTime = false
      }
    })
    itemDetails = viewModel
    // A ViewModel that outlives the view keeps its book, so a recreated view reuses it without
    // reloading.
    if (viewModel.bookDetails.value == null) {
      val id = arguments?.getString(BookIdKey)
      if (id != null) {
        // The promise fails when the lookup returns null or throws, and the alert is skipped if
        // the fragment has no context.
        viewModel.config(id).failUi {
          context?.alert("Unable to show details for book") {
            title = "error"
            positiveButton("OK") {}
          }?.show()
        }
      } else {
        context?.alert("Unable to show details for book") {
          title = "error"
          positiveButton("OK") {}
        }?.show()
      }
    }
  }

  override fun onDestroyView() {
    // The title is cleared before the view is torn down, so the next screen does not inherit it.
    SectionNavigationFragment.currentNavigator?.get()?.toolbar?.setTypwritterStyleTitle("")
    if (parentFragment is ContrarianNavigationFragment) {
      (parentFragment as? ContrarianNavigationFragment)?.displayTitleFromSearchCategory(false)
    }
    super.onDestroyView()
  }

  override fun buildInfo(): View? {
    // The inflation uses the detail layout for layout parameters without attaching to it, and it
    // needs a live view. The result is null if the layout's root is not a LinearLayout.
    val v = layoutInflater.inflate(R.layout.book_info_view, view!!.findViewById<LinearLayout>(R.id.detail_linear_layout), false) as? LinearLayout
    v?.findViewById<TextView>(R.id.title_label)?.text = viewModel.title
    v?.findViewById<TextView>(R.id.author_label)?.text = viewModel.author
    v?.findViewById<TextView>(R.id.date_label)?.text = viewModel.displayDate
    return v
  }

  override fun buildTabs(): View? {
    val tabView = layoutInflater.inflate(R.layout.book_details_tabs, view!!.findViewById<LinearLayout>(R.id.detail_linear_layout), false) as? BookDetailsTabs
    tabView?.configure(viewModel)
    return tabView
  }

  override fun buildButtons(): View? {
    // The buy button is added only when the book has a link. The link is read again at click time,
    // so a later null skips navigation.
    if (viewModel.buyLink != null) {
      return (layoutInflater.inflate(R.layout.book_details_info_button_view, view!!.findViewById<LinearLayout>(R.id.detail_linear_layout), false) as? ButtonInfoView)?.apply {
        onBuy = {
          viewModel.buyLink?.let { buyLink ->
            NavigationLauncher(NavigationAction(buyLink, context!!)).executeNavigation(WeakReference(activity!!))
          }
        }
      }
    } else {
      return null
    }
  }

  /**
   * Points the alternative background at the same container the build methods inflate into.
   */
  override fun alternateBackgroundId() = R.id.detail_linear_layout
}
