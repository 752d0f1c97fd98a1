/*
 * Shows a list of fee records, one row per term, with the outstanding amount, a payment-status
 * badge and a receipt download control. The RecyclerView calls onCreateViewHolder, which inflates
 * the row and lets MainViewHolder look up its views. It then calls onBindViewHolder, which fills
 * those views from the TempFee at that position and wires two click listeners. The download icon
 * checks connectivity, clears any old copy and hands the receipt URL to DownloadManager through
 * downloadFile; when the download completes, the file is opened through openDownloadFile. getFile
 * is the shared rule that maps a receipt URL to its local path, so downloading and reopening find
 * the same file.
 */
package com.cyvaren.app.parent.menu.items.fee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvaren.app.R;
import com.cyvaren.app.tools.DownloadManager;
import com.cyvaren.app.tools.NetworkConnectionsUtil;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

class FeesStatusAdapter extends RecyclerView.Adapter<FeesStatusAdapter.MainViewHolder> {
    private static final String TAG = "ImageRecyclerAdapter";
    /**
     * Never null after construction or setData(List), which both swap null for an empty list;
     * getItemCount reads its size directly.
     */
    private List<FeesStatusFragment.TempFee> mData;
    private Activity context;

    private int lastType = 0x01;
    TextView session,term;
    TextView value;
    TextView statusIcon;
    /**
     * Holds only the most recently bound item, because onBindViewHolder overwrites it on each
     * call; the click listeners re-read mData at tap time instead.
     */
    FeesStatusFragment.TempFee feeResponse;
    /**
     * These are set from the holder whose download icon was last tapped, so they refer to one row
     * at a time.
     */
    ImageView downloadIcon;
    TextView downloadedText;
    ProgressBar progressBar;
    View view;
    ProgressDialog pDialog;

    public FeesStatusAdapter(Activity context, ArrayList<FeesStatusFragment.TempFee> data) {
        this.context = context;
        this.mData = data;
        if (data == null)
            mData = new ArrayList<>();
    }

    /**
     * Replaces the list but redraws only the row at index, so it suits a change to a single item;
     * data is stored as given, with no null check.
     */
    public void setData(List<FeesStatusFragment.TempFee> data, int index) {
        this.mData = data;
        notifyItemChanged(index);
    }

    public List<FeesStatusFragment.TempFee> getData() {
        return this.mData;
    }

    public void setData(List<FeesStatusFragment.TempFee> data) {
        this.mData = (data == null ? new ArrayList<FeesStatusFragment.TempFee>() : data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
       // Every row returns type 0, so onCreateViewHolder always takes its default branch; both
       // branches inflate the same layout anyway.
       return 0x00;
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case 0x01: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fees_status_item, parent, false);
                break;
            }
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fees_status_item, parent, false);
        }
        lastType = 0x01;
        return new MainViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MainViewHolder holder, final int position) {

        feeResponse = mData.get(position);

        holder.term.setText(feeResponse.feeResponse.getTermId());
        // A zero outstanding amount shows " - ". Any other amount is grouped by the default locale
        // and placed after PayActivity.currency, e.g. 12500 becomes "12,500" in an English locale.
        if(feeResponse.studentFee.getOutstandingAmount().floatValue()!=0.0F)
        {
            NumberFormat nf = NumberFormat.getNumberInstance();
            holder.value.setText(PayActivity.currency+" "+ nf.format(feeResponse.studentFee.getOutstandingAmount()));
        } else {
            holder.value.setText(" - ");
        }
        holder.session.setText(feeResponse.feeResponse.sessionId);

        // The offline status key is tested first, so the online "paid" value only matters when the
        // key is none of the three earlier ones; e.g. offline "partly_paid" with online "paid"
        // shows the partly-paid badge.
        if ("full_payment_awaiting".equals(feeResponse.studentFee.offline_paystatus_key)) {
            holder.statusIcon.setBackgroundResource(R.drawable.bg_blue);
            holder.statusIcon.setTextColor(Color.WHITE);
            holder.statusIcon.setText("Processing");
        } else if ("partly_paid".equals(feeResponse.studentFee.offline_paystatus_key)) {
            holder.statusIcon.setBackgroundResource(R.drawable.party_paid);
            holder.statusIcon.setText("");
        } else if ("half_payment_awaiting".equals(feeResponse.studentFee.offline_paystatus_key)) {
            holder.statusIcon.setBackgroundResource(R.drawable.bg_blue);
            holder.statusIcon.setTextColor(Color.WHITE);
            holder.statusIcon.setText("Processing");
        } else if ("fully_paid".equals(feeResponse.studentFee.offline_paystatus_key) ||
                "paid".equals(feeResponse.studentFee.online_status)) {
            holder.statusIcon.setBackgroundResource(R.drawable.green_background);
            holder.statusIcon.setText("Paid");
        } else {
            holder.statusIcon.setBackgroundResource(R.drawable.red_background);
            holder.statusIcon.setText("Not Paid");
        }
        // Reopens a receipt that is already on disk; if nothing exists at getFile's path, the tap
        // does nothing.
        holder.downloadedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = getFile(mData.get(position).studentFee.pdfLink,"FeeReceipt");
                if(file.exists()){
                    openDownloadFile(file);
                }
            }
        });
        holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = getFile(mData.get(position).studentFee.pdfLink,"FeeReceipt");
                if (NetworkConnectionsUtil.isConnected(context)) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // Any earlier copy is removed, so the download writes a fresh file at the same
                    // path.
                    if (file.exists()) {
                        file.delete();
                    }
                    downloadedText = holder.downloadedText;
                    progressBar = holder.progressBar;
                    downloadIcon = holder.downloadIcon;
                    downloadFile(mData.get(position).studentFee.pdfLink, holder.downloadedText,holder.progressBar,holder.downloadIcon,position);

                } else {
                    Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Each bind resets the row to its idle state, so a recycled view does not keep the spinner
        // or open link of another row; the link reappears only after a download completes in this
        // view.
        holder.downloadedText.setVisibility(View.GONE);
        holder.downloadIcon.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
    }

    // Receipt file inside the app's external folder, named after the last segment of the URL
    private File getFile(String url,String folderName) {
        // The file is named after the URL's last path segment, e.g. a URL ending in
        // /receipts/abc.pdf maps to FeeReceipt/abc.pdf inside a fixed folder at the external
        // storage root; missing folders are created first.
        Uri uri = Uri.parse(url);
        File filePath = new File(Environment.getExternalStorageDirectory() + "/Oakfield Academy");
        if(!filePath.exists()){
            filePath.mkdirs();
        }
        File fileRoot = new File(filePath,folderName);
        if(!fileRoot.exists()){
            fileRoot.mkdirs();
        }
        return new File(fileRoot, uri.getLastPathSegment());
    }
    private void downloadFile(String url, TextView downloadedText, ProgressBar progressBar, ImageView downloadIcon,int position) {
        File filePath = new File(Environment.getExternalStorageDirectory() + "/Oakfield Academy");
        if(!filePath.exists()){
            filePath.mkdirs();
        }
        File receipt = getFile(url,"FeeReceipt");
        DownloadManager dm = new DownloadManager();
        dm.downloadFile(url, receipt, context, new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadCompleted(File file) {
                progressBar.setVisibility(View.GONE);
                downloadedText.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.GONE);
                FeesStatusFragment.flagRefreshStatus = true;
                openDownloadFile(file);
                Toast.makeText(context.getApplicationContext(), "Path to file - " + file.getPath(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Exception ex) {
                Toast.makeText(context.getApplicationContext(), "Fail to download File", Toast.LENGTH_LONG).show();
                // The partial file is deleted, so getFile's path holds no incomplete receipt for
                // the open link to pick up.
                if(receipt.exists()){
                    receipt.delete();
                }
                progressBar.setVisibility(View.GONE);
            }
        }, progressBar);
    }
    private void openDownloadFile(File file) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        // FileProvider turns the file into a content URI under the given authority, and the flags
        // let the receiving viewer read and write it.
        Uri uri = FileProvider.getUriForFile(context, "com.cyvaren.gssidukoro.provider", file);
        pdfIntent.setData(uri);
        pdfIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // resolveActivity checks for a viewer first, so a device without one gets a toast instead
        // of a failed startActivity.
        if (pdfIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(pdfIntent);
        } else {
            Toast.makeText(context, "No Application found to open this file.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id.
        return position;
    }

    /**
     * Finds each row's views once, when the row is inflated, so binding only has to set values.
     */
    public class MainViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView session;
        TextView value,term;
        TextView statusIcon;
        ImageView downloadIcon;
        TextView downloadedText;
        ProgressBar progressBar;

        public MainViewHolder(View v) {
            super(v);
            this.view = v;
            statusIcon = view.findViewById(R.id.status_icon);
            term = view.findViewById(R.id.textView44);
            value = view.findViewById(R.id.textView42);
            session = view.findViewById(R.id.textView7);
            downloadIcon = view.findViewById(R.id.imageView25);
            downloadedText = view.findViewById(R.id.textView106);
            progressBar = view.findViewById(R.id.progressBar2);
        }
    }
}
