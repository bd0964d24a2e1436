/*
 * Guards the private video list with a password stored as a string in the default shared
 * preferences under PASSWORD_KEY. onCreateView shows a prompt: the first accepted entry saves the
 * password, later entries must match it, and a match swaps the prompt for the list from
 * VideoDao.getPrivateVideos. changePassword replaces the stored value after checking the old one,
 * and handler calls MainActivity.resetVideoList when the adapter reports a change.
 */
package com.talrotra.videoplayer.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.activity.MainActivity;
import com.talrotra.videoplayer.adapter.VideoListAdapter;
import com.talrotra.videoplayer.util.VideoDao;

/**
 * The private videos, behind a password kept in the app's preferences. The first visit sets it.
 */
public class PrivateFragment extends Fragment {
    private static final String PASSWORD_KEY = "private_password";

    // VideoListAdapter sends message 0 after each change; an unhidden video goes back to the list.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment is detached, when getActivity is null and
            // there is no activity to reset.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).resetVideoList();
            }
        }
    };

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void toast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_private, container, false);
        // Read once when the view is built. An empty value means no password is set yet, and it
        // selects both the prompt text and the branch taken in the OK handler.
        final String password = getPrefs().getString(PASSWORD_KEY, "");
        final EditText passwordText = (EditText) view.findViewById(R.id.password);
        ((TextView) view.findViewById(R.id.password_prompt))
                .setText(password.equals("") ? R.string.password_set : R.string.password_enter);
        view.findViewById(R.id.password_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = passwordText.getText().toString();
                // An empty entry is refused both when setting and when checking, so this path
                // never stores an empty password.
                if (input.equals("")) {
                    toast(R.string.password_empty);
                    return;
                }
                if (password.equals("")) {
                    // On first use, any non-empty input is saved and accepted at once.
                    getPrefs().edit().putString(PASSWORD_KEY, input).apply();
                } else if (!input.equals(password)) {
                    toast(R.string.password_wrong);
                    return;
                }
                // Reached only on a new password or a match. The list is loaded only now, so
                // private videos are not read before the password passes.
                view.findViewById(R.id.password_layout).setVisibility(View.GONE);
                ListView listView = (ListView) view.findViewById(R.id.list_view);
                listView.setAdapter(new VideoListAdapter(getActivity(), VideoDao.getPrivateVideos(getActivity()), handler));
                listView.setVisibility(View.VISIBLE);
            }
        });
        return view;
    }

    public void changePassword() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.change_password_dialog, null);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_change_password)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String oldPassword = ((EditText) view.findViewById(R.id.old_password)).getText().toString();
                        String newPassword = ((EditText) view.findViewById(R.id.new_password)).getText().toString();
                        // The stored value is read fresh here, so a password set earlier in this
                        // view is the one checked. When none is set, an empty old password
                        // matches.
                        if (!oldPassword.equals(getPrefs().getString(PASSWORD_KEY, ""))) {
                            toast(R.string.password_wrong);
                        } else if (newPassword.equals("")) {
                            toast(R.string.password_empty);
                        } else {
                            // apply writes the preference asynchronously. The old password must
                            // match and the new one must be non-empty before it is saved.
                            getPrefs().edit().putString(PASSWORD_KEY, newPassword).apply();
                            toast(R.string.password_changed);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
