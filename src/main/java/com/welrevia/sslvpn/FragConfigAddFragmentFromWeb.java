/*
 * Shows a dialog that takes a server address, port, user name and password and posts them as a
 * login form over HTTPS from an embedded WebView, then turns the returned page into a VPN
 * configuration. The OK handler locks the inputs and installs WebView callbacks; each outcome
 * callback unlocks them again and sets checkError, the shared flag that lets onPageFinished act
 * only once per attempt. When the page loads, an optional credential header is written to a
 * temporary file. The page HTML is then sent through a JavaScript bridge to showHTML, which
 * appends the body to that file and parses it. On a valid result it hands the configuration to the
 * host activity and removes the dialog.
 */
package com.welrevia.sslvpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public class FragConfigAddFragmentFromWeb extends DialogFragment {
    /**
     * Arguments key holding the full path of the temporary configuration file.
     */
    private static final String PARAM = "PATH";
    /**
     * Set in onAttach from the host activity; showHTML calls it with the parsed configuration.
     */
    private ConfigAddFragmentFromWebCallback mCallback;
    /**
     * Read from the arguments in onCreateView, before OK can be pressed; onPageFinished writes the
     * header to this file and showHTML appends to it, so both must see the same path.
     */
    private String tmpWebConfigName;

    public static FragConfigAddFragmentFromWeb newInstance(String path) {
        FragConfigAddFragmentFromWeb frag = new FragConfigAddFragmentFromWeb();
        // Appends a fixed file name to the given directory, e.g. dir gives dir/fromWeb.ovpn, so
        // every attempt reuses the same file.
        String config_name = path + "/fromWeb.ovpn";

        Bundle args = new Bundle();
        args.putString(PARAM, config_name);
        frag.setArguments(args);
        return frag;
    }

    // Container Activity must implement this interface
    public interface ConfigAddFragmentFromWebCallback {
        /**
         * Called on the UI thread with a one-element vector holding the configuration parsed from
         * the server's reply.
         */
        void cbAddConfig(Vector<VpnConfig> vcs);
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // The cast fails at attach time if the host activity lacks the callback, so later
            // calls on mCallback need no check.
            mCallback = (ConfigAddFragmentFromWebCallback) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set title for this dialog
        getDialog().setTitle(R.string.intput_server_info);

        // Create views according to xml
        View v = inflater.inflate(R.layout.input_auth_user_pass, container,
                false);

        final TextView serverAddress = (TextView) v.findViewById(R.id.txServerAddress);
        final TextView serverPort = (TextView) v.findViewById(R.id.txServerPort);
        final EditText edtServerAddress = (EditText) v.findViewById(R.id.edtServerAddress);
        final EditText edtServerPort = (EditText) v.findViewById(R.id.edtServerPort);
        final EditText edtUsername = (EditText) v.findViewById(R.id.username);
        final EditText edtPassword = (EditText) v.findViewById(R.id.password);
        final CheckBox checkSave = (CheckBox) v.findViewById(R.id.checksaveuserpass);
        Button btnOk = (Button) v.findViewById(R.id.btnOK);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
        final WebView webView = (WebView) v.findViewById(R.id.webView1);
        final CheckBox checkError = (CheckBox) v.findViewById(R.id.checkError);

        serverAddress.setVisibility(View.VISIBLE);
        serverPort.setVisibility(View.VISIBLE);
        edtServerAddress.setVisibility(View.VISIBLE);
        edtServerAddress.requestFocus();
        edtServerPort.setVisibility(View.VISIBLE);
        // The port starts at 443, so only the address, user name and password need typing before
        // OK can be enabled.
        edtServerPort.setText("443");
        tmpWebConfigName = getArguments().getString(PARAM);
        // Saving credentials is on by default; it decides in onPageFinished whether the header
        // lines are written or the old file is deleted.
        checkSave.setChecked(true);

        // OK stays off until a watcher sees all four fields non-empty; each of the four watchers
        // repeats the same check because any field may be edited last.
        btnOk.setEnabled(false);
        edtServerAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnOk.setEnabled(true);
                if (edtServerAddress.getText().length() == 0 || edtServerPort.getText().length() == 0
                        || edtUsername.getText().length() == 0 || edtPassword.getText().length() == 0)
                    btnOk.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removes every whitespace character, not just the ends, e.g. " my host " becomes
                // "myhost"; setText runs this watcher again, which then finds nothing to change
                // and stops.
                String value_trimmed = s.toString().trim().replaceAll("\\s", "");
                if (!s.toString().equals(value_trimmed)) {
                    edtServerAddress.setText(value_trimmed);
                    // Moves the cursor to the end, since setText would otherwise leave it at the
                    // start.
                    edtServerAddress.setSelection(value_trimmed.length());
                }
            }
        });

        edtServerPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnOk.setEnabled(true);
                if (edtServerAddress.getText().length() == 0 || edtServerPort.getText().length() == 0
                        || edtUsername.getText().length() == 0 || edtPassword.getText().length() == 0)
                    btnOk.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String trimmed = s.toString().trim();
                if (!s.toString().equals(trimmed)) {
                    edtServerPort.setText(trimmed);
                    edtServerPort.setSelection(edtServerPort.length());    // setText has run this watcher again, which may cut more
                }
                if (!trimmed.isEmpty()) {
                    // Anything that is not 1 to 5 digits counts as port 0 and fails the range
                    // check, e.g. "70000" is cut to "7000", "12a" to "12", and a lone "0" to
                    // empty.
                    int port = trimmed.matches("\\d{1,5}") ? Integer.valueOf(trimmed) : 0;
                    if (port >= 65536 || port < 1) {
                        // Drops only the last character; setText runs this watcher again, so a
                        // longer invalid value keeps shrinking until it is in range or empty.
                        trimmed = trimmed.substring(0, trimmed.length() - 1);
                        edtServerPort.setText(trimmed);
                        edtServerPort.setSelection(edtServerPort.length());
                    }
                }
            }
        });

        edtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnOk.setEnabled(true);
                if (edtServerAddress.getText().length() == 0 || edtServerPort.getText().length() == 0
                        || edtUsername.getText().length() == 0 || edtPassword.getText().length() == 0)
                    btnOk.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the address, the user name only loses leading and trailing blanks; inner
                // spaces stay.
                String value_trimmed = s.toString().trim();
                if (!s.toString().equals(value_trimmed)) {
                    edtUsername.setText(value_trimmed);
                    edtUsername.setSelection(value_trimmed.length());
                }
            }
        });
        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnOk.setEnabled(true);
                if (edtServerAddress.getText().length() == 0 || edtServerPort.getText().length() == 0
                        || edtUsername.getText().length() == 0 || edtPassword.getText().length() == 0)
                    btnOk.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The password is left as typed, blanks included.
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prepare for next failed connection, uncheck checkError.
                checkError.setChecked(false);

                // Recovery state
                edtServerAddress.setTextColor(Color.BLACK);
                edtServerPort.setTextColor(Color.BLACK);
                edtUsername.setTextColor(Color.BLACK);
                edtPassword.setTextColor(Color.BLACK);

                // Inputs stay locked while the request runs; every outcome callback below unlocks
                // them again.
                edtServerAddress.setEnabled(false);
                edtServerPort.setEnabled(false);
                edtUsername.setEnabled(false);
                edtPassword.setEnabled(false);
                checkSave.setEnabled(false);
                btnOk.setEnabled(false);
                // JavaScript and the bridge are needed so onPageFinished can hand the page HTML to
                // showHTML; the name HtmlViewer must match the one used in the javascript: URL
                // there.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(new MyJavaScriptInterface(getActivity()), "HtmlViewer");
                progress.setVisibility(View.VISIBLE);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                        // Asks the user what to do about a certificate error: Continue lets the
                        // load go on, while Cancel stops it and sets checkError so the following
                        // onPageFinished does nothing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.notify_ssl_cert_invalid);
                        builder.setMessage(R.string.check_continue);
                        // Not cancelable, so the dialog can only close through a button and the
                        // handler always gets proceed or cancel.
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.continue_work, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel_work, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                                checkError.setChecked(true);
                                progress.setVisibility(View.GONE);
                                edtServerAddress.setEnabled(true);
                                edtServerPort.setEnabled(true);
                                edtUsername.setEnabled(true);
                                edtPassword.setEnabled(true);
                                checkSave.setEnabled(true);
                                // Unlike the other failure paths, this one turns OK back on so the
                                // same inputs can be tried again at once.
                                btnOk.setEnabled(true);
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // A host lookup failure marks the address red; connect, handshake and
                        // bad-URL failures mark the port red; any other code colors nothing but
                        // still ends the attempt.
                        switch (errorCode) {
                            case ERROR_HOST_LOOKUP:
                                edtServerAddress.setTextColor(Color.RED);
                                break;
                            case ERROR_CONNECT:
                            case ERROR_FAILED_SSL_HANDSHAKE:
                            case ERROR_BAD_URL:
                                edtServerPort.setTextColor(Color.RED);
                                break;
                        }
                        progress.setVisibility(View.GONE);
                        edtServerAddress.setEnabled(true);
                        edtServerPort.setEnabled(true);
                        edtUsername.setEnabled(true);
                        edtPassword.setEnabled(true);
                        checkSave.setEnabled(true);
                        // OK stays off until a field is edited, because only the watchers turn it
                        // back on.
                        btnOk.setEnabled(false);
                        // Setting the flag here makes a later onPageFinished for the error page
                        // skip its work.
                        checkError.setChecked(true);
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // if not checkError when finish loading, postUrl only
                        // post on first load
                        if (!checkError.isChecked()) {
                            // Store username and password if it is needed
                            if (checkSave.isChecked()) {
                                // Opening without append creates or empties the file, so the
                                // header lines come first and showHTML appends the page body after
                                // them.
                                FileWriter fwAuth;
                                try {
                                    fwAuth = new FileWriter(tmpWebConfigName);
                                    fwAuth.write("#SSLVPN_SAVE_UP=TRUE" + '\n');
                                    // Both values pass through VpnConfig.Encrypt before writing,
                                    // and each line ends with a newline so the body appended later
                                    // starts on its own line.
                                    fwAuth.write("#SSLVPN_AUTH_USERNAME=" + VpnConfig.Encrypt(edtUsername.getText().toString()) + '\n');
                                    fwAuth.write("#SSLVPN_AUTH_PASSWORD=" + VpnConfig.Encrypt(edtPassword.getText().toString()) + '\n');
                                    fwAuth.flush();
                                    fwAuth.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else
                                new File(tmpWebConfigName).delete();    // showHTML appends, so no earlier try's file may remain
                            // Sends the inner HTML of the html element to the bridge; showHTML
                            // runs later on the bridge's thread, after this method has already
                            // unlocked the inputs.
                            webView.loadUrl("javascript:window.HtmlViewer.showHTML(document.getElementsByTagName('html')[0].innerHTML);");
                            progress.setVisibility(View.GONE);
                            edtServerAddress.setEnabled(true);
                            edtServerPort.setEnabled(true);
                            edtUsername.setEnabled(true);
                            edtPassword.setEnabled(true);
                            checkSave.setEnabled(true);
                            btnOk.setEnabled(false);
                            // Marks the attempt as handled so further onPageFinished calls for it
                            // do not fetch the HTML again; the next OK press clears the flag.
                            checkError.setChecked(true);
                        }
                        super.onPageFinished(view, url);
                    }
                });

                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        // Any JavaScript alert from the page counts as a failed login: the user
                        // name and password turn red and the attempt ends.
                        edtUsername.setTextColor(Color.RED);
                        edtPassword.setTextColor(Color.RED);
                        progress.setVisibility(View.GONE);
                        edtServerAddress.setEnabled(true);
                        edtServerPort.setEnabled(true);
                        edtUsername.setEnabled(true);
                        edtPassword.setEnabled(true);
                        checkSave.setEnabled(true);
                        btnOk.setEnabled(false);
                        checkError.setChecked(true);
                        // Confirming the result and returning true closes the alert without
                        // WebView's own dialog and lets the page script go on.
                        result.confirm();
                        return true;
                    }
                });

                try {
                    // Values are URL-encoded so characters such as & or = cannot split the form
                    // fields, e.g. the user "a&b" is sent as user_id=a%26b.
                    String postData = String.format("login=true&type=android&user_id=%s&user_pw=%s",
                            URLEncoder.encode(edtUsername.getText().toString(), "UTF-8"),
                            URLEncoder.encode(edtPassword.getText().toString(), "UTF-8"));

                    // The address and port fields form the host part of a fixed HTTPS path, with
                    // no further checks.
                    String url_string = "https://" + edtServerAddress.getText().toString() + ":" + edtServerPort.getText().toString()
                            + "/Program/Sslvpn/login_get_sslvpn_file.php";
                    // After encoding, the body is plain ASCII, so the default charset used by
                    // getBytes does not change it.
                    webView.postUrl(url_string, postData.getBytes());
                } catch (UnsupportedEncodingException e) {
                    // mark username and password as invalid
                    edtUsername.setTextColor(Color.RED);
                    edtPassword.setTextColor(Color.RED);
                    progress.setVisibility(View.GONE);
                    edtServerAddress.setEnabled(true);
                    edtServerPort.setEnabled(true);
                    edtUsername.setEnabled(true);
                    edtPassword.setEnabled(true);
                    checkSave.setEnabled(true);
                    btnOk.setEnabled(false);
                    checkError.setChecked(true);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel removes the dialog without calling the host callback.
                getFragmentManager().beginTransaction().remove(FragConfigAddFragmentFromWeb.this).commit();
            }
        });

        return v;
    }

    /**
     * Exposed to page scripts as HtmlViewer; it keeps the activity so results can be posted back
     * to the UI thread.
     */
    class MyJavaScriptInterface {
        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // Keeps the text after the first 19 characters, up to the last closing body tag,
            // dropping that tag and anything after it.
            String tmp = html.substring(19);
            tmp = tmp.substring(0, tmp.lastIndexOf("</body>"));
            FileWriter fw1;
            try {
                // Appends, so the header written in onPageFinished stays on top; when saving is
                // off, that file was deleted first and the body stands alone.
                fw1 = new FileWriter(tmpWebConfigName, true);
                fw1.write(tmp);
                fw1.flush();
                fw1.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Parses the combined file; on an invalid result nothing else happens, and the dialog
            // stays open with the inputs already unlocked.
            VpnConfig vc = new VpnConfig(tmpWebConfigName, true);
            if (vc.isValid()) {
                Vector<VpnConfig> v_configuration = new Vector<>();
                v_configuration.add(vc);
                new File(tmpWebConfigName).delete();    //since we got a valid configuration so delete the temporal files
                // showHTML runs on the script bridge's thread; the hand-over belongs on the UI thread.
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    public void run() {
                        // The host receives the configuration before the dialog removes itself.
                        mCallback.cbAddConfig(v_configuration);
                        getFragmentManager().beginTransaction().remove(FragConfigAddFragmentFromWeb.this).commit();
                    }
                });
            }
        }
    }
}
