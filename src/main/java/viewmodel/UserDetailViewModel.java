package viewmodel;

import androidx.lifecycle.ViewModel;

import com.melvovio.app.utils.DataRecord;

import java.util.HashMap;
import java.util.Map;

/** The user a detail screen shows, shared with its report dialog. */
public class UserDetailViewModel extends ViewModel {
    private DataRecord user;

    public void setUser(DataRecord user) {
        this.user = user;
    }

    /** What a report of the user names: its type and id. */
    public Map<String, String> getReportData() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "registrant");
        data.put("id", user.get("id"));
        return data;
    }
}
