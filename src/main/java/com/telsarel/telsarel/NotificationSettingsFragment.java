/*
 * Lets the user set a notification limit with a seek bar and saves it in the background when the
 * thumb is released. The starting value and the record id both come from the host activity's
 * intent extras. SaveLimitTask writes the limit through MembershipDatabase and, on success,
 * informs the OnLimitChangedListener host, starts TaskUIService to send membership changes and
 * shows a toast.
 */
package com.telsarel.telsarel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.data.MembershipDatabase;

import com.telsarel.telsarel.utilities.TaskUIService;

import java.lang.ref.WeakReference;

public class NotificationSettingsFragment extends Fragment {

    private OnLimitChangedListener listener;

    LinearLayout settingsLayout;
    LinearLayout loadingLayout;
    SeekBar limitSeekBar;

    View rootView;


    public void setupSeekBar() {
        // Starts at the intent's notifications_limit extra, or 0 if that key is absent; the extras
        // bundle itself must exist.
        limitSeekBar.setProgress(getActivity().getIntent().getExtras().getInt("notifications_limit", 0));

        limitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Saves only on release rather than on each progress step, so one drag makes one
            // database write.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SaveLimitTask saveLimitTask = new SaveLimitTask(NotificationSettingsFragment.this);
                // Arguments are the progress as an Integer and then the _id extra as a Long,
                // matching the casts in doInBackground.
                saveLimitTask.execute(seekBar.getProgress(),getActivity().getIntent().getExtras().getLong("_id"));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnLimitChangedListener; otherwise attaching fails at
        // once.
        if (context instanceof OnLimitChangedListener) {
            listener = (OnLimitChangedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        loadingLayout = rootView.findViewById(R.id.loading_linearLayout);
        settingsLayout = rootView.findViewById(R.id.notification_settings_linearLayout);
        limitSeekBar = rootView.findViewById(R.id.notification_seekBar);

        loadingLayout.setVisibility(View.GONE);
        settingsLayout.setVisibility(View.VISIBLE);

        setupSeekBar();


        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public static NotificationSettingsFragment newInstance() {
        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        return fragment;
    }

    public interface OnLimitChangedListener {
        void onLimitChanged(Integer limit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private static class SaveLimitTask extends AsyncTask<Object, Void, Integer> {
        private final WeakReference<NotificationSettingsFragment> fragmentRef;

        public SaveLimitTask(NotificationSettingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // A database result below 1 becomes the -1 failure marker; otherwise the requested
            // value is returned. Saving 5 with a result of 1 gives 5; a result of 0 gives -1.
            Integer limit = MembershipDatabase.setNotificationsLimit((Long) params[1], (Integer) params[0]);

            if (limit <1) limit = -1;
            else limit = (Integer) params[0];
            return limit;
        }

        @Override
        protected void onPostExecute(Integer limit) {
            NotificationSettingsFragment fragment = fragmentRef.get();
            // Skips all UI work if the fragment was collected or removed before the write
            // finished.
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            if (limit != -1) {
                if (fragment.listener != null) {
                    fragment.listener.onLimitChanged(limit);
                }

                // After a successful save, asks TaskUIService to send membership changes.
                Intent changesIntent = new Intent(fragment.getActivity(), TaskUIService.class);

                changesIntent.putExtra("SendMembershipChanges", true);

                fragment.getActivity().startService(changesIntent);


                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.changes_made), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.changes_not_made), Toast.LENGTH_LONG).show();
            }
        }
    }
}
