/*
 * Shows the news feeds in a ViewPager whose tabs come from PageListViewModel. Each emission of
 * pagesLiveData replaces the tab list and installs a new adapter, and feed builds each tab's
 * fragment. selectTab lets a child feed move the pager to another type and ask it to load.
 */
package app.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import app.pages.PageListViewModel
import com.aventri.hfsresearch8285.R

/**
 * The news module (1): one tab a feed, as getTabs gives them: the news, then twitter, facebook and
 * instagram where the event's social row names them.
 */
class NewsTabsFragment : com.melvovio.app.BaseFragment(), BaseFragment.TabHost {
    /**
     * Each tab is (type, title, typeid): the type picks the fragment class, the title labels the
     * tab, and the typeid goes to the feed as an argument.
     */
    private var tabs = ArrayList<Triple<Int, String, String>>()
    private lateinit var pager: ViewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.layout_tabs, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pager = view.findViewById(R.id.pager)
        val model = ViewModelProviders.of(this).get(PageListViewModel::class.java)
        model.pagesLiveData.observe(viewLifecycleOwner) { pages ->
            tabs = pages
            // A new adapter on every emission makes the pager rebuild its pages from the replaced
            // list.
            pager.adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = tabs.size
                override fun getPageTitle(position: Int) = tabs[position].second
                override fun getItem(position: Int): Fragment = feed(tabs[position])
            }
        }
        model.loadPages()
    }

    private fun feed(tab: Triple<Int, String, String>): Fragment {
        val fragment = when (tab.first) {
            NewsRepository.TYPE_NEWS -> NewsListFragment()
            NewsRepository.TYPE_TWITTER -> NewsFragment()
            else -> NewsTypeFragment()
        }
        // Each feed keeps a copy of this fragment's arguments (an empty bundle when there are
        // none) plus its own type and typeid.
        fragment.arguments = Bundle(arguments ?: Bundle()).apply {
            putInt("type", tab.first)
            putString("typeid", tab.third)
        }
        return fragment
    }

    /** Shows the feed of the type and has it load its page. */
    override fun selectTab(type: Int) {
        val index = tabs.indexOfFirst { it.first == type }
        // A type with no tab changes nothing.
        if (index < 0) return
        pager.currentItem = index
        // Only a feed already created as a child is found here; if none carries the type, nothing
        // is loaded.
        childFragmentManager.fragments.filterIsInstance<BaseFragment>()
                .firstOrNull { it.arguments?.getInt("type") == type }?.loadPage(type)
    }
}
