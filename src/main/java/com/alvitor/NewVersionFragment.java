/*
 * Shows the update prompt. The summary text comes from remote config, the later button is hidden
 * or wired depending on whether the update is forced, and the download button opens the configured
 * URL with a fixed fallback address.
 */
package com.alvitor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class NewVersionFragment extends Fragment {
    private TextView summary;
    private Button laterBtn;
    private Button downloadNowBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_version,container,false);

        summary = view.findViewById(R.id.new_version_summary);
        laterBtn = view.findViewById(R.id.later_btn);
        downloadNowBtn = view.findViewById(R.id.download_now_btn);

        String body = RemoteConfig.getNewVersionBody();
        try {
            // Remote config carries a literal backslash followed by n rather than a real newline,
            // and this turns each one into the platform line separator. A null body throws here
            // and is swallowed, so the unchanged value is shown.
            body = body.replace("\\n", System.getProperty("line.separator"));
        }
        catch (Exception e) {}
        summary.setText(body);

        // A forced update removes the later button (GONE, not just invisible), so downloading is
        // the only way forward.
        if (RemoteConfig.isNewVersionForced()){
            laterBtn.setVisibility(View.GONE);
        }
        else {
            laterBtn.setVisibility(View.VISIBLE);
            // Going on to the map relies on the host activity being a SplashScreenActivity,
            // because the cast in the listener throws otherwise.
            laterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SplashScreenActivity)getActivity()).showMapActivity();
                }
            });
        }

        // The URL is read once, when the view is built, and is captured for the click listener.
        final String url = RemoteConfig.getNewVersionUrl();
        downloadNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the configured URL cannot be parsed or opened (for example, nothing handles
                // it), the fixed fallback address is tried instead.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
                catch (Exception e){
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://project-site.example"));
                        startActivity(browserIntent);
                    }
                    catch (Exception e2){
                        // This prints the first failure, the one from the configured URL; the
                        // fallback's own exception is not printed.
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }
}
