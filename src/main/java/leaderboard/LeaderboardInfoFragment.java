/*
 * Explains the leaderboard. It inflates a fixed layout, then fills the points label, the
 * description text and the image's content description with translated strings. Separately, it
 * requests content under a key built from "104" and "info" with no id.
 */
package leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ContentUtils;

import localization.Translations;

public class LeaderboardInfoFragment extends BaseFragment {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The key passes null as its third part, where the user detail screen passes the user id.
        ContentUtils.loadContent(this, ContentUtils.buildKey("104", "info", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment machinery; the container only supplies
        // layout parameters.
        return inflater.inflate(R.layout.layout_leader_board_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_points)).setText(Translations.getString("leaderboard_label_points"));
        ((TextView) view.findViewById(R.id.tv_desc)).setText(Translations.getString("leaderboard_label_info_text"));
        view.findViewById(R.id.iv_info).setContentDescription(Translations.getString("general_label_image"));
    }
}
