/*
 * Shows fee statuses in a RecyclerView. It fetches a JSON array from the fees URL on a background
 * thread, parses it with Gson into TempFee pairs and hands them to FeesStatusAdapter on the UI
 * thread. The first load starts when the view is created. Later loads happen in onResume only when
 * flagRefreshStatus is set, and the flag is cleared first, so one set causes one reload. A failed
 * fetch or parse keeps the current rows and shows a toast.
 */
package com.cyvaren.app.parent.menu.items.fee;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvaren.app.R;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Arrays;

public class FeesStatusFragment extends Fragment {
    // Set after a receipt download; the statuses are reloaded when the fragment resumes.
    static boolean flagRefreshStatus;
    private FeesStatusAdapter adapter;

    /**
     * One element of the server's JSON array; Gson fills the two fields from keys matching their
     * names.
     */
    static class TempFee {
        FeeResponse feeResponse;
        StudentFee studentFee;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Created before loadFeesStatus starts, so the posted setData always finds an adapter.
        adapter = new FeesStatusAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);
        loadFeesStatus();
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (flagRefreshStatus) {
            flagRefreshStatus = false;
            loadFeesStatus();
        }
    }

    private void loadFeesStatus() {
        // Read on the main thread while the fragment is attached; the worker thread uses only
        // these captured values.
        final Activity activity = getActivity();
        final String url = getString(R.string.fees_url);
        new Thread(() -> {
            TempFee[] fees = null;
            try (Reader reader = new InputStreamReader(new URL(url).openStream(), "UTF-8")) {
                fees = new Gson().fromJson(reader, TempFee[].class);
            } catch (Exception ignored) {
                // fees stays null and the failure is shown below
            }
            // Copied into a final local because the UI lambda can only capture effectively final
            // variables, and fees is reassigned.
            final TempFee[] loaded = fees;
            activity.runOnUiThread(() -> {
                if (loaded == null) {
                    Toast.makeText(activity, R.string.fees_load_failed, Toast.LENGTH_SHORT).show();
                } else {
                    adapter.setData(Arrays.asList(loaded));
                }
            });
        }).start();
    }
}
