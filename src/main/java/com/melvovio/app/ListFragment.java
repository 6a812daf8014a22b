package com.melvovio.app;

/** A list screen (android.R.id.list) that hears the back press before its host closes. */
public class ListFragment extends BaseFragment {
}
