/*
 * Shows a dialog for sending a customer-service question. It fetches the question categories over
 * the network into a dropdown, then takes a description, a contact detail and screenshots that the
 * shared Brasaria_OpService_Update_Image singleton keeps. The contact is an email when the locale
 * id is "05" and a phone number otherwise, and the last valid one is kept in shared preferences by
 * the inner manager class. Submitting validates the input, posts the question, and, if screenshots
 * exist, starts their upload with the ids that the submit response returns. The back key, the back
 * row, a cancel, and the end of a submit each clear the image data and reload the web view with
 * mReloadUrl.
 */
package brasaria.android.opservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.callback.Brasaria_OpServiceCallBack;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import org.apache.commons.codec.binary.Base64;
import brasaria.tools.android.logs.Logs;

/**
 * Implements IOnItemSelectListener so that a tap on a row of the category popup comes back through
 * onItemClick with that row's position.
 */
public class Brasaria_OpService_Question_Submit extends Dialog implements View.OnClickListener,
        Brasaria_OpService_Question_Abstract_Adapter.IOnItemSelectListener {
    /**
     * Prefix for every log line this dialog writes, so its entries can be told apart from the
     * rest.
     */
    private static final String Log_Tag = "Quetion_Submit ==>";
    private Context mContext;
    private RelativeLayout mBackDialog, mQuestion_Type_Layout;
    private RelativeLayout mPhone_Layout, mEmail_Layout;
    private Button mUpdate_Image_btn, mSubmit_Question_btn;
    private TextView mQuestionTypeView;
    private TextView mQuestionContactView;
    private EditText mDescribeText, mPhoneText, mEmailText;
    private LinearLayout mUpImageLayout1, mUpImageLayout2, mScreenshotLayout;
    private ImageView mUpImageIcon1, mUpImageIcon2;
    private ImageView mDelImageView1, mDelImageView2;
    /**
     * mQuestionType holds the chosen categoryId, not the name shown to the user. mQuestionDescribe
     * holds the description in Base64, never the raw text.
     */
    private String mQuestionType, mQuestionDescribe;
    private String mPhone, mEmail;
    /**
     * nameList and categoryIdList are parallel: index i of one pairs with index i of the other.
     * showSpinWindow appends to both and nothing in this class clears them.
     */
    private List<String> nameList = new ArrayList<String>();
    private List<String> categoryIdList = new ArrayList<String>();
    /**
     * Passed to reloadWebView on each exit path so the hidden web view comes back on the same
     * page.
     */
    private String mReloadUrl;
    /**
     * Ids from a successful submit response that toUpdateImage needs to attach screenshots to that
     * question. They are set to "" if the response lacks any of them.
     */
    private String mQId, mChildId, mIndex;
    private Brasaria_OpService_FgManager mFgManager;
    /**
     * Stays null until a non-empty typeList has been parsed in full, so every use must check it
     * first.
     */
    private Brasaria_OpService_Question_PopWindow mSpinnerPopWindow;

    /**
     * Only stores the context and the reload URL. All views are bound later, in onCreate.
     */
    public Brasaria_OpService_Question_Submit(Context context, int theme, String url) {
        super(context, theme);
        mContext = context;
        mReloadUrl = url;
    }

    /**
     * Looks up the layout and every view id by resource name through Brasaria_GetResId at run
     * time. Most views are found under BaseView, while the three edit texts are found from the
     * dialog root.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i("info", Log_Tag + "onCreate");
        int layoutId = Brasaria_GetResId
                .GetId(mContext, "brasaria_service_question", "layout");
        setContentView(layoutId);
        setCanceledOnTouchOutside(true);
        // A tap outside closes it as the back button does.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Unlike the back key and the back row, this path does not call hideSubmitDialog,
                // because a cancel already dismisses the dialog.
                Brasaria_OpService_Update_Image.getInstance().clearImageData();
                Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
            }
        });
        int backRlId = Brasaria_GetResId.GetId(mContext,
                "brasaria_service_question_back", "id");
        mBackDialog = (RelativeLayout) findViewById(backRlId);
        int QBaseId = Brasaria_GetResId.GetId(mContext,
                "brasaria_service_binding_question", "id");
        View BaseView = findViewById(QBaseId);
        int questionTypeRlId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_type_layout", "id");
        mQuestion_Type_Layout = (RelativeLayout) BaseView
                .findViewById(questionTypeRlId);
        int updateScreenShotId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_up_screenshot_btn", "id");
        mUpdate_Image_btn = (Button) BaseView.findViewById(updateScreenShotId);
        int submitQuestionId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_submit_btn", "id");
        mSubmit_Question_btn = (Button) BaseView.findViewById(submitQuestionId);
        int questionTypeId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_type_text", "id");
        mQuestionTypeView = (TextView) BaseView.findViewById(questionTypeId);
        int UpImageLyId1 = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_upimage_layout1", "id");
        mUpImageLayout1 = (LinearLayout) BaseView.findViewById(UpImageLyId1);
        int UpImageLyId2 = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_upimage_layout2", "id");
        mUpImageLayout2 = (LinearLayout) BaseView.findViewById(UpImageLyId2);
        int shotLyId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_up_screenshot_layout", "id");
        mScreenshotLayout = (LinearLayout) BaseView.findViewById(shotLyId);
        int UpImaIconId1 = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_image1_icon", "id");
        mUpImageIcon1 = (ImageView) BaseView.findViewById(UpImaIconId1);
        int UpImaIconId2 = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_image2_icon", "id");
        mUpImageIcon2 = (ImageView) BaseView.findViewById(UpImaIconId2);
        int DelImaId1 = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_del_image1_title", "id");
        mDelImageView1 = (ImageView) BaseView.findViewById(DelImaId1);
        int DelImaId2 = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_del_image2_title", "id");
        mDelImageView2 = (ImageView) BaseView.findViewById(DelImaId2);
        int questionDescribeId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_describe_edittext", "id");
        mDescribeText = (EditText) findViewById(questionDescribeId);
        int PhoneLyId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_phone_relativelayout", "id");
        mPhone_Layout = (RelativeLayout) BaseView.findViewById(PhoneLyId);
        int EmailLyId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_email_relativelayout", "id");
        mEmail_Layout = (RelativeLayout) BaseView.findViewById(EmailLyId);
        int questionPhoneId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_phone_edittext", "id");
        mPhoneText = (EditText) findViewById(questionPhoneId);
        int questionEmailId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_email_edittext", "id");
        mEmailText = (EditText) findViewById(questionEmailId);
        int questionConId = Brasaria_GetResId.GetId(mContext,
                "brasaria_question_contact_title", "id");
        mQuestionContactView = (TextView) BaseView.findViewById(questionConId);
        // Starts the asynchronous category fetch and shows the loading indicator. The dropdown
        // only becomes usable when the response arrives.
        getQuestionList();
        // Clears images picked in any earlier dialog, so the counts used by the preview slots
        // start from this dialog alone.
        Brasaria_OpService_Update_Image.getInstance().clearImageData();
        mBackDialog.setOnClickListener(this);
        mQuestion_Type_Layout.setOnClickListener(this);
        mUpdate_Image_btn.setOnClickListener(this);
        mSubmit_Question_btn.setOnClickListener(this);
        mDelImageView1.setOnClickListener(this);
        mDelImageView2.setOnClickListener(this);
        mUpImageIcon1.setOnClickListener(this);
        mUpImageIcon2.setOnClickListener(this);
        // The web view stays hidden while the dialog is up. Each exit path reloads it.
        Brasaria_OpService_Entry.getInstance().hideWebview();
        mFgManager = new Brasaria_OpService_FgManager();
        // A locale id of "05" selects the email field and any other id selects the phone field.
        // submitQuestionQuest repeats this check, so the field that is validated matches the one
        // that is shown.
        String lang = Brasaria_Entry.getInstance(Brasaria_OpService_Activity.mOpService_Activity).getLocaleId();
        if (lang.equals("05")) {
            // Set Email
            mPhone_Layout.setVisibility(View.GONE);
            mEmail_Layout.setVisibility(View.VISIBLE);
            mQuestionContactView.setText(Brasaria_GetResId.GetString(mContext,"brasaria_service_question_email"));
            // Prefills the field from preferences. The stored value defaults to "", which the
            // IsNull check skips, so a first run leaves the field blank.
            String eMail = mFgManager.getUserEmail();
            if (!Brasaria_Statics.IsNull(eMail)) {
                mEmailText.setText(eMail);
            }
        }
        else {
            // Set Phone
            mPhone_Layout.setVisibility(View.VISIBLE);
            mEmail_Layout.setVisibility(View.GONE);
            String uPhone = mFgManager.getUserPhone();
            if (!Brasaria_Statics.IsNull(uPhone)) {
                mPhoneText.setText(uPhone);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the up event of the back key acts, so one press closes the dialog once. Search and
        // menu are swallowed on both phases.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Brasaria_OpService_Entry.getInstance().hideSubmitDialog();
                Brasaria_OpService_Update_Image.getInstance().clearImageData();
                Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        // Consuming the down and repeat events of these keys keeps Dialog's default back handling
        // from also running. That handling would cancel the dialog and fire the cancel listener a
        // second time.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        // Every other key, such as typing in the edit texts, is handled in the normal way.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Does the same three steps as the back key: hide, clear the images, reload.
        if (v == mBackDialog) {
            Brasaria_OpService_Entry.getInstance().hideSubmitDialog();
            Brasaria_OpService_Update_Image.getInstance().clearImageData();
            Brasaria_OpService_Entry.getInstance().reloadWebView(mReloadUrl);
        } else if (v == mQuestion_Type_Layout) {
            // The popup exists only once a whole non-empty typeList has been read. A list that
            // failed part way leaves it null, and the row then does nothing.
            if (mSpinnerPopWindow != null) {
                mSpinnerPopWindow.showAsDropDown(mQuestion_Type_Layout);
            }
        } else if (v == mUpdate_Image_btn) {
            // Opens the image picker. The callback reads the new total and fills the slot that
            // matches it: a total of 1 shows image 0 in slot 1, and a total of 2 shows image 1 in
            // slot 2. Slot 1 is already visible from the first pick.
            Brasaria_OpService_Update_Image.getInstance().updateGameImage(
                    new Brasaria_OpServiceCallBack() {
                        @Override
                        public void Brasaria_Success(JSONObject str) {
                            int count = Brasaria_OpService_Update_Image
                                    .getInstance().getUpdateImageCount();
                            if (count > 0) {
                                mScreenshotLayout.setVisibility(View.VISIBLE);
                            }
                            if (count == 1) {
                                mUpImageLayout1.setVisibility(View.VISIBLE);
                                Brasaria_OpService_Update_Image
                                        .getInstance()
                                        .displayLargeImage(
                                                mUpImageIcon1,
                                                0,
                                                64);
                            } else if (count == 2) {
                                mUpImageLayout2.setVisibility(View.VISIBLE);
                                Brasaria_OpService_Update_Image
                                        .getInstance()
                                        .displayLargeImage(
                                                mUpImageIcon2,
                                                1,
                                                64);
                            }
                        }
                        @Override
                        public void Brasaria_Fail(JSONObject str) {
                            // A failure with a null payload is silent. Only a non-null payload
                            // shows the upload error text.
                            if (str != null) {
                                Brasaria_Toast
                                        .makeText(
                                                mContext,
                                                Brasaria_GetResId
                                                        .GetString(
                                                                mContext,
                                                                "brasaria_service_update_error_message"),
                                                Toast.LENGTH_SHORT);
                            }
                        }
                    });
        } else if (v == mSubmit_Question_btn) {
            submitQuestionQuest();
        } else if (v == mDelImageView1) {
            // Deleting the first image removes index 0. If one image is left, for example when two
            // existed before, the image now at index 0 is redrawn in slot 1 and slot 2 is hidden.
            // If none is left, both slots and the screenshot row are hidden.
            Brasaria_OpService_Update_Image.getInstance().delUpdateImgName(0);
            int count = Brasaria_OpService_Update_Image.getInstance()
                    .getUpdateImageCount();
            if (count == 1) {
                mUpImageLayout1.setVisibility(View.VISIBLE);
                Brasaria_OpService_Update_Image.getInstance().displayLargeImage(
                        mUpImageIcon1, 0, 64);
                mUpImageLayout2.setVisibility(View.GONE);
            } else {
                mUpImageLayout1.setVisibility(View.GONE);
                mUpImageLayout2.setVisibility(View.GONE);
                mScreenshotLayout.setVisibility(View.GONE);
            }
        } else if (v == mDelImageView2) {
            // With a total of 1, the only stored image is at index 0, so that index is removed.
            // Otherwise index 1 is removed. Only slot 2 is hidden here, and slot 1 and the
            // screenshot row keep their state.
            int count = Brasaria_OpService_Update_Image.getInstance()
                    .getUpdateImageCount();
            if (count == 1) {
                Brasaria_OpService_Update_Image.getInstance().delUpdateImgName(0);
            } else {
                Brasaria_OpService_Update_Image.getInstance().delUpdateImgName(1);
            }
            mUpImageLayout2.setVisibility(View.GONE);
        } else if (v == mUpImageIcon1) {
            // Opens the large viewer on image index 0 with the question dialog style.
            new Brasaria_OpService_Display_Large_Image(
                    Brasaria_OpService_Activity.mOpService_Activity,
                    Brasaria_GetResId.GetId(
                            Brasaria_OpService_Activity.mOpService_Activity,
                            "brasaria_service_question_style", "style"), 0).show();
        } else if (v == mUpImageIcon2) {
            // When the total is 1, slot 2's image is stored at index 0, so the viewer is opened on
            // 0 rather than 1.
            int count = Brasaria_OpService_Update_Image.getInstance()
                    .getUpdateImageCount();
            if (count == 1) {
                new Brasaria_OpService_Display_Large_Image(
                        Brasaria_OpService_Activity.mOpService_Activity,
                        Brasaria_GetResId.GetId(
                                Brasaria_OpService_Activity.mOpService_Activity,
                                "brasaria_service_question_style", "style"), 0).show();
            } else {
                new Brasaria_OpService_Display_Large_Image(
                        Brasaria_OpService_Activity.mOpService_Activity,
                        Brasaria_GetResId.GetId(
                                Brasaria_OpService_Activity.mOpService_Activity,
                                "brasaria_service_question_style", "style"), 1).show();
            }
        }
    }

    @Override
    public void onItemClick(int pos) {
        // The popup's position indexes straight into the parallel lists, and setQuestionType
        // ignores any position out of range.
        setQuestionType(pos);
    }

    /**
     * Encodes the description before validating it, so mQuestionDescribe is overwritten even when
     * validation then fails. Each failed check shows a toast and returns without a network call.
     */
    private void submitQuestionQuest() {
        int detailLength = 0;
        String tempDetail = mDescribeText.getText().toString();
        // Encode describe text
        String describeDetail = new String(Base64.encodeBase64(tempDetail
                .getBytes()));
        // Removes any carriage return or line feed from the encoded string, so the value goes out
        // as a single line.
        describeDetail = describeDetail.replaceAll("\r|\n", "");
        mQuestionDescribe = describeDetail;
        detailLength = tempDetail.length();
        Logs.i("info", Log_Tag + "mQuestionDescribe =" + detailLength);
        // The length rule counts the raw text, not the encoded form. For example, "hello" has 5
        // characters and is rejected with the description toast, while a 10-character text passes.
        if (!Brasaria_Statics.IsNull(tempDetail) && detailLength >= 10) {
            String lang = Brasaria_Entry.getInstance(
                    Brasaria_OpService_Activity.mOpService_Activity)
                    .getLocaleId();
            // In the email branch the phone is sent as "". An empty email and an email that fails
            // checkEmailType each give their own toast. Only a passing email is saved to
            // preferences.
            if (lang.equals("05")) {
                mEmail = mEmailText.getText().toString();
                mPhone = "";
                if (Brasaria_Statics.IsNull(mEmail)) {
                    Brasaria_Toast
                            .makeText(
                                    mContext,
                                    Brasaria_GetResId.GetString(mContext,
                                            "brasaria_binging_email_null"),
                                    Toast.LENGTH_SHORT);
                    return;
                } else if (!checkEmailType(mEmail)) {
                    Brasaria_Toast
                            .makeText(
                                    mContext,
                                    Brasaria_GetResId
                                            .GetString(
                                                    mContext,
                                                    "brasaria_service_question_email_formaterror"),
                                    Toast.LENGTH_SHORT);
                    return;
                }
                Logs.i("info", Log_Tag + "mEmail =" + mEmail);
                mFgManager.setUserEmail(mEmail);
            } else {
                mPhone = mPhoneText.getText().toString();
                mEmail = "";
                Logs.i("info", Log_Tag + "mPhone =" + mPhone);
                // The phone must be exactly 11 characters, pass isNumeric, and start with '1'.
                // "12345678901" passes, while "2345678901" fails on length and "22345678901" fails
                // on the first digit.
                if (mPhone.length() != 11 || !Brasaria_Statics.isNumeric(mPhone)
                        || mPhone.charAt(0) != '1') {
                    Brasaria_Toast
                            .makeText(
                                    mContext,
                                    Brasaria_GetResId
                                            .GetString(
                                                    mContext,
                                                    "brasaria_tip_question_phone_formaterror"),
                                    Toast.LENGTH_SHORT);
                    return;
                }
                // Saved only after passing, so the prefill never holds a rejected number. The
                // email field is sent empty.
                mFgManager.setUserPhone(mPhone);
            }
            toSubmitQuestion();
        } else {
            Brasaria_Toast.makeText(mContext, Brasaria_GetResId.GetString(
                    mContext, "brasaria_tip_question_describe_formaterror"),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sets the shown name and the id to send from the same index, keeping the two lists in step.
     * An out-of-range position changes nothing.
     */
    private void setQuestionType(int pos) {
        if (pos >= 0 && pos < nameList.size()) {
            String value = nameList.get(pos);
            mQuestionType = categoryIdList.get(pos);
            mQuestionTypeView.setText(value);
        }
    }

    /**
     * Each typeList entry must have both categoryName and categoryId. A missing key throws, is
     * caught and logged below, and leaves the lists partly filled with the popup still null. A
     * null response or an empty list leaves the type unset.
     */
    private void showSpinWindow(JSONObject response) {
        Logs.i("info", "service showSpinWindow");
        if (response == null) {
            return;
        }
        try {
            JSONArray questionArray = response.getJSONArray("typeList");
            int size = questionArray.length();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    JSONObject mJsonItem = questionArray.getJSONObject(i);
                    nameList.add(mJsonItem.getString("categoryName"));
                    categoryIdList.add(mJsonItem.getString("categoryId"));
                }
                mSpinnerPopWindow = new Brasaria_OpService_Question_PopWindow(mContext);
                mSpinnerPopWindow.refreshData(nameList, 0);
                mSpinnerPopWindow.setItemListener(this);
                // Takes the row's width at the moment the response arrives, so the dropdown lines
                // up with the row it opens from.
                mSpinnerPopWindow.setWidth(mQuestion_Type_Layout.getWidth());
                // The first category is preselected, so a user who never opens the dropdown still
                // submits a valid id.
                mQuestionTypeView.setText(nameList.get(0));
                mQuestionType = categoryIdList.get(0);
            }
        } catch (Exception e) {
            Logs.i("info", "service showSpinWindow e =" + e);
        }
    }

    /**
     * 获取问题列表
     */
    private void getQuestionList() {
        // Both callbacks close the loading indicator, so it is dismissed whether or not the list
        // arrives. A failure leaves the dropdown empty.
        Brasaria_OpService_Net.getInstance(mContext).getQuestionlist(
                new Brasaria_OpServiceCallBack() {
                    @Override
                    public void Brasaria_Success(JSONObject str) {
                        CloseLoading();
                        showSpinWindow(str);
                    }

                    @Override
                    public void Brasaria_Fail(JSONObject str) {
                        CloseLoading();
                    }
                });
        // The indicator is shown after the request has been started.
        showLoading();
    }

    /**
     * Sends the image count as a decimal string, for example "2" for two screenshots, along with
     * the type id, the Base64 description and the contact. Exactly one of the phone and email
     * fields is non-empty.
     */
    private void toSubmitQuestion() {
        int imageCount = Brasaria_OpService_Update_Image.getInstance()
                .getUpdateImageCount();
        String mImage = Integer.toString(imageCount);
        Brasaria_OpService_Net.getInstance(mContext).toSubmitQuestion(mQuestionType,
                mQuestionDescribe, mPhone, mEmail, mImage,
                new Brasaria_OpServiceCallBack() {
                    @Override
                    public void Brasaria_Success(JSONObject str) {
                        Logs.i("info", "toSubmitQuestion success");
                        try {
                            // If any of the three keys is missing, all three are reset to "", even
                            // those already read. The upload then runs with empty ids.
                            mQId = str.getString("qId");
                            mChildId = str.getString("childId");
                            mIndex = str.getString("index");
                        } catch (Exception e) {
                            mQId = "";
                            mChildId = "";
                            mIndex = "";
                        }
                        // The follow-up work is posted to the UI thread because it touches the
                        // dialog and views, while the success toast below is issued right after
                        // posting.
                        Brasaria_OpService_Activity.mOpService_Activity
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logs.i("info", "toSubmitQuestion qid =" + mQId
                                                + " childId =" + mChildId + " index =" + mIndex);
                                        int imageCount = Brasaria_OpService_Update_Image
                                                .getInstance().getUpdateImageCount();
                                        // if add answer pics upload pics after toSubmitQuestion
                                        if (imageCount > 0) {
                                            Brasaria_OpService_Net.getInstance(mContext)
                                                    .toUpdateImage(mQId, mChildId, mIndex,
                                                            new Brasaria_OpServiceCallBack() {
                                                                @Override
                                                                public void Brasaria_Success(
                                                                        JSONObject str) {
                                                                    Logs.i("info",
                                                                            "postImageFile Brasaria_Success");
                                                                }

                                                                @Override
                                                                public void Brasaria_Fail(
                                                                        JSONObject str) {
                                                                    Logs.i("info",
                                                                            "postImageFile Brasaria_Fail");
                                                                    if (str != null) {
                                                                        String reset;
                                                                        try {
                                                                            // The server's "reset" text is put into the net-link
                                                                            // error template with String.format.
                                                                            reset = str.getString("reset");
                                                                            if (reset != null) {
                                                                                Brasaria_Toast.makeText(mContext,
                                                                                        String.format(Brasaria_GetResId
                                                                                                        .GetString(
                                                                                                                Brasaria_OpService_Activity.mOpService_Activity,
                                                                                                                "brasaria_service_netlink_error_message"),
                                                                                                reset),
                                                                                        Toast.LENGTH_SHORT);
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                            closeQuestionDialog();
                                            Brasaria_OpService_Entry.getInstance().reloadWebView(
                                                    mReloadUrl);
                                        } else {
                                            closeQuestionDialog();
                                            Brasaria_OpService_Entry.getInstance().reloadWebView(
                                                    mReloadUrl);
                                        }
                                    }
                                });
                        Brasaria_Toast
                                .makeText(
                                        mContext,
                                        Brasaria_GetResId
                                                .GetString(
                                                        Brasaria_OpService_Activity.mOpService_Activity,
                                                        "brasaria_service_question_submit_msg"),
                                        Toast.LENGTH_LONG);
                    }

                    @Override
                    public void Brasaria_Fail(JSONObject str) {
                        // A failed submit also closes the dialog and reloads the web view, so the
                        // typed description and any picked images are discarded.
                        Logs.i("info", "toSubmitQuestion fail");
                        if (str != null) {
                            String reset;
                            try {
                                reset = str.getString("reset");
                                if (reset != null) {
                                    Brasaria_Toast
                                            .makeText(
                                                    mContext,
                                                    String.format(
                                                            Brasaria_GetResId
                                                                    .GetString(
                                                                            Brasaria_OpService_Activity.mOpService_Activity,
                                                                            "brasaria_service_netlink_error_message"),
                                                            reset),
                                                    Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        closeQuestionDialog();
                        Brasaria_OpService_Entry.getInstance().reloadWebView(
                                mReloadUrl);
                    }
                });
        // The indicator is closed by closeQuestionDialog on both the success and failure paths.
        showLoading();
    }

    /**
     * Stops loading, hides the dialog and drops the images. Every caller reloads the web view
     * itself right after.
     */
    private void closeQuestionDialog() {
        CloseLoading();
        Brasaria_OpService_Entry.getInstance().hideSubmitDialog();
        Brasaria_OpService_Update_Image.getInstance().clearImageData();
    }

    private void showLoading() {
        Brasaria_Loading.show_Loading(mContext,
                Brasaria_GetResId.GetString(mContext, "brasaria_tip_loading"),
                false);
    }

    private void CloseLoading() {
        Brasaria_Loading.stop_Loading();
    }

    private boolean checkEmailType(String str) {
        if (Brasaria_Statics.IsNull(str)) {
            return false;
        }
        boolean isValid = str
                .matches("[\\w]+@([\\w]+\\.){1,2}+[A-Za-z]+");
        if (isValid) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the user's contact phone and email in shared preferences.
     */
    class Brasaria_OpService_FgManager {
        /**
         * Name of the private preferences file. Each accessor opens it through the static activity
         * reference, not through mContext.
         */
        static final String preFile = "BrasariaOpServicePrefs";
        /**
         * The values of these two fields are the preference keys, not the stored phone or email.
         */
        String mUserPhone = "userphone";
        String mUserEmail = "useremail";

        /**
         * Returns "" when no phone has been stored yet.
         */
        public String getUserPhone() {
            SharedPreferences p = Brasaria_OpService_Activity.mOpService_Activity
                    .getSharedPreferences(preFile,
                            Activity.MODE_PRIVATE);
            return p.getString(mUserPhone, "");
        }

        /**
         * commit() writes the value to disk synchronously before returning.
         */
        public void setUserPhone(String userPhone) {
            SharedPreferences p = Brasaria_OpService_Activity.mOpService_Activity
                    .getSharedPreferences(preFile,
                            android.app.Activity.MODE_PRIVATE);
            Editor editor = p.edit();
            editor.putString(mUserPhone, userPhone);
            editor.commit();
        }

        /**
         * Returns "" when no email has been stored yet.
         */
        public String getUserEmail() {
            SharedPreferences p = Brasaria_OpService_Activity.mOpService_Activity
                    .getSharedPreferences(preFile,
                            Activity.MODE_PRIVATE);
            return p.getString(mUserEmail, "");
        }

        /**
         * Same synchronous write as setUserPhone, under the email key.
         */
        public void setUserEmail(String userEmail) {
            SharedPreferences p = Brasaria_OpService_Activity.mOpService_Activity
                    .getSharedPreferences(preFile,
                            android.app.Activity.MODE_PRIVATE);
            Editor editor = p.edit();
            editor.putString(mUserEmail, userEmail);
            editor.commit();
        }
    }
}
