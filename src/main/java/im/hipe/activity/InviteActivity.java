/*
 * Shows the current user's contacts for inviting, plus a header strip of social networks for
 * sharing an invite. onCreate builds the list and the header, then requests contacts through the
 * spice manager. When the contacts arrive, the adapter receives them with suggested contacts
 * preselected, and the select-all and send labels are refreshed, as they are after every selection
 * change. Send opens an email chooser for the selected addresses and an SMS view for the selected
 * phones. A social tap renders a promo picture with the user's code through the offline spice
 * manager, and its listener carries the social type to continueShare, which builds a share intent
 * aimed at that network's app.
 */
package im.hipe.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import im.hipe.R;
import im.hipe.Storage;
import im.hipe.adapter.ShareContactsAdapter;
import im.hipe.adapter.SocialAdapter;
import im.hipe.model.HipeException;
import im.hipe.model.InviteContact;
import im.hipe.model.InviteContacts;
import im.hipe.model.SocialType;
import im.hipe.model.User;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.GetContactsForShareRequest;
import im.hipe.request.offline.RenderPromoPhotoRequest;
import im.hipe.view.LinearLayoutWithAdapter;
import im.hipe.view.text.TextColorSpan;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class InviteActivity extends BaseActivity implements
        ShareContactsAdapter.OnContactSelectedListener,
        SocialAdapter.OnSocialClickListener {

    /**
     * Maps each social type to the string resource of its invite text, which is formatted with the
     * user's code. Instagram and OTHER share one text. continueShare unboxes the value, so the
     * type it receives must be one of these keys.
     */
    private Map<SocialType, Integer> mSocials = new HashMap<SocialType, Integer>();

    public InviteActivity() {
        mSocials.put(SocialType.FACEBOOK, R.string.invite_fb);
        mSocials.put(SocialType.TWITTER, R.string.invite_tw);
        mSocials.put(SocialType.VK, R.string.invite_vk);
        mSocials.put(SocialType.INSTAGRAM, R.string.invite_other);
        mSocials.put(SocialType.WHATS_APP, R.string.invite_wa);
        mSocials.put(SocialType.OTHER, R.string.invite_other);
    }

    private LayoutInflater mInflater;
    private StickyListHeadersListView listView;
    private ShareContactsAdapter mContactsAdapter;
    private SocialAdapter mSocialAdapter;

    private TextView tvSend;
    private TextView tvSelectAll;

    private LinearLayoutWithAdapter vTape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = getLayoutInflater();

        setContentView(R.layout.invite_lay);

        listView = (StickyListHeadersListView) findViewById(R.id.list);
        mContactsAdapter = new ShareContactsAdapter(this);
        View header = createHeader();
        // The header holding the social strip and the code description is added to the list before
        // the adapter is set.
        listView.addHeaderView(header);
        listView.setAdapter(mContactsAdapter);
        listView.setOnItemClickListener(mContactsAdapter);

        mContactsAdapter.setOnContactSelectedListener(this);

        tvSelectAll = (TextView) findViewById(R.id.tvSelectAll);
        // Starts with the unselect label. updateSelectAllButton sets the real state once contacts
        // load.
        tvSelectAll.setText(R.string.invite_unselect_all);
        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectAllClick();
            }
        });

        tvSend = (TextView) findViewById(R.id.tvSend);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClick();
            }
        });

        View progressBar = findViewById(R.id.progressBar);
        setProgressView(progressBar);
        // The progress view is hidden at first and shown again right after by
        // requestInviteContacts.
        hideProgress();

        requestInviteContacts();
    }

    private View createHeader() {
        // Inflated against the wrapped list without attaching it, so the list itself adds it as a
        // header.
        View v = mInflater.inflate(R.layout.invite_header, listView.getWrappedList(), false);

        vTape = (LinearLayoutWithAdapter) v.findViewById(R.id.tapeView);

        mSocialAdapter = new SocialAdapter(this, getSupportFragmentManager(), SocialAdapter.Type.INVITE);
        vTape.setAdapter(mSocialAdapter);
        mSocialAdapter.notifyDataSetChanged();
        mSocialAdapter.setOnItemClickListener(this);

        // Requires a current user in Storage. The user's code is coloured where it first appears
        // in the formatted description, from start to start plus the code length.
        User user = Storage.instance.getCurrentUser();
        String code = user.code;
        String description = getString(R.string.invite_hipe_id_description, code);
        SpannableStringBuilder sb = new SpannableStringBuilder(description);
        int start = description.indexOf(code);
        int color = getResources().getColor(R.color.invite_hipe_id);
        TextColorSpan colorSpan = new TextColorSpan(color);
        sb.setSpan(colorSpan, start, start + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);
        tvDescription.setText(sb);

        return v;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left_small, R.anim.slide_out_right);
    }

    /**
     * Called by the adapter on each toggle, keeping both labels in step with the selection.
     */
    @Override
    public void onContactSelected(InviteContact contact, boolean isSelected) {
        updateSelectAllButton();
        updateSendButton();
    }

    private void onSendClick() {
        // Emails and phones are sent independently, so a selection that holds both starts the
        // email chooser and then the SMS app.
        if (mContactsAdapter.hasSelection()) {
            Collection<String> emails = mContactsAdapter.getSelectedEmails();
            if (!emails.isEmpty()) {
                sendEmailInvites(emails);
            }
            Collection<String> phones = mContactsAdapter.getSelectedPhones();
            if (!phones.isEmpty()) {
                sendPhoneInvites(phones);
            }
        }
    }

    private void onSelectAllClick() {
        // Toggles the selection: any selection clears all, and none selects all. The list is then
        // redrawn to show the new checks.
        if (mContactsAdapter.hasSelection()) {
            mContactsAdapter.clearSelection();
        } else {
            mContactsAdapter.selectAll();
        }
        updateSelectAllButton();
        updateSendButton();
        mContactsAdapter.notifyDataSetChanged();
    }

    private void updateSendButton() {
        // The label is the send string plus the selected count. For example, three selected
        // positions give the send text followed by " (3)".
        Set<Integer> positions = mContactsAdapter.getSelectedPositions();
        int count = positions.size();
        String text = String.format("%s (%d)", getString(R.string.send), count);
        tvSend.setText(text);
    }

    private void updateSelectAllButton() {
        if (mContactsAdapter.hasSelection()) {
            tvSelectAll.setText(R.string.invite_unselect_all);
        } else {
            tvSelectAll.setText(R.string.invite_select_all);
        }
    }

    private void requestInviteContacts() {
        showProgress();

        long myUid = Storage.instance.getMyUid();
        GetContactsForShareRequest request = new GetContactsForShareRequest(this, myUid);
        GetInviteContactsRequestListener listener = new GetInviteContactsRequestListener();
        getSpiceManager().execute(request, listener);
    }

    /**
     * Hides the progress on both outcomes. On success it hands the contacts to
     * onInviteContactsGot.
     */
    private class GetInviteContactsRequestListener extends BaseRequestListener<InviteContacts> {
        public GetInviteContactsRequestListener() {
            super(InviteActivity.this);
        }

        @Override
        public boolean handleError(HipeException error) {
            hideProgress();
            return false;
        }

        @Override
        public void onRequestSuccess(InviteContacts inviteContacts) {
            hideProgress();
            onInviteContactsGot(inviteContacts);
        }
    }

    private void sendEmailInvites(Collection<String> emails) {
        try {
            Log.d(TAG, "started send email");
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The message/rfc822 type asks for apps that handle mail. The body is the invite text
            // followed directly by the user's code.
            emailIntent.setType("message/rfc822");

            String[] emailsArray = emails.toArray(new String[emails.size()]);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailsArray);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));

            User user = Storage.instance.getCurrentUser();
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.invite_email) + user.code);

            Intent sender = Intent.createChooser(emailIntent, getString(R.string.send_email));
            sender.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sender);

            Log.d(TAG, "end send email");
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e(TAG, ex.toString());
            Toast.makeText(InviteActivity.this, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendPhoneInvites(Collection<String> phones) {
        Resources res = getResources();

        User user = Storage.instance.getCurrentUser();
        String smsText = res.getString(R.string.invite_sms, user.code);

        // Builds one URI listing every number, comma-separated after the "sms: " prefix. Numbers
        // p1 and p2 give "sms: p1,p2". The message goes in the sms_body extra.
        StringBuilder contactsListStr = new StringBuilder("sms: ");
        String[] phonesArray = phones.toArray(new String[phones.size()]);
        for (int i = 0; i < phones.size(); i++) {
            if (i != 0) {
                contactsListStr.append(',');
            }
            contactsListStr.append(phonesArray[i]);
        }

        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactsListStr.toString()));
        sendIntent.putExtra("sms_body", smsText);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.toString());
            Toast.makeText(InviteActivity.this, "There are no sms application installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void onInviteContactsGot(InviteContacts contacts) {
        mContactsAdapter.setContacts(contacts);
        // Suggested contacts are preselected, so the labels are refreshed after the adapter
        // receives the data.
        mContactsAdapter.setSelectedSuggestedContacts();
        mContactsAdapter.notifyDataSetChanged();
        updateSelectAllButton();
        updateSendButton();
    }

    @Override
    public void onSocialClick(int position, SocialAdapter.Item item) {

        shareInvite(item);

    }

    private void shareInvite(final SocialAdapter.Item item) {

        final SocialType socialType = item.getSocialType();


        Resources res = getResources();

        // Russian locales get the Russian promo drawable. Its entry name plus .jpg is only logged
        // here.
        int id = ("ru".equalsIgnoreCase(Locale.getDefault().getLanguage())) ? R.drawable.hipe_promo_img_ru : R.drawable.hipe_promo_img;

        String promoFileName = res.getResourceEntryName(id) + ".jpg";
        Log.v(TAG, "promoFileName=" + promoFileName);

        // Prepares a hipe folder under the app's external pictures directory, deleting it first
        // and then recreating it. File.delete only succeeds on an empty folder.
        File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        path.mkdir();
        File promoDir = new File(path, "/hipe/");
        promoDir.delete();
        promoDir.mkdirs();

        // Progress stays visible until the render listener reports success or failure.
        showProgress();
        User user = Storage.instance.getCurrentUser();
        String code = user.code;
        RenderPromoPhotoRequest rq = new RenderPromoPhotoRequest(this, code);
        RenderPromoPhotoRequestListener listener = new RenderPromoPhotoRequestListener(socialType);
        getOfflineSpiceManager().execute(rq, listener);
    }

    /**
     * Holds the social type across the asynchronous render, since the request result carries only
     * the file path.
     */
    private final class RenderPromoPhotoRequestListener implements RequestListener<String> {
        private SocialType mSocialType;

        /**
         * Rejects a null socialType up front, because continueShare branches on it and looks it up
         * in mSocials.
         */
        public RenderPromoPhotoRequestListener(@NotNull SocialType socialType) {
            if (socialType == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'socialType' of im/hipe/activity/InviteActivity$RenderPromoPhotoRequestListener.<init> must not be null");
            }
            mSocialType = socialType;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            hideProgress();
            Toast.makeText(InviteActivity.this, "Error in rendering promo photo!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(String filePath) {
            hideProgress();
            continueShare(filePath, mSocialType);
        }
    }

    private void continueShare(String shareFilePath, SocialType socialType) {

        // WhatsApp gets a plain text type and every other network an image type. The picture is
        // attached as a stream in both cases.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (socialType == SocialType.WHATS_APP) {
            shareIntent.setType("text/plain");
        } else {
            shareIntent.setType("image/*");
        }
        User user = Storage.instance.getCurrentUser();
        String code = user.code;
        int inviteResId = mSocials.get(socialType);
        String description = getString(inviteResId, code);

        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.invite_email_subject));

        Uri uri = Uri.parse(shareFilePath);
        if (TextUtils.isEmpty(uri.getScheme())) {
            uri = Uri.parse("file://" + shareFilePath);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // OTHER leaves the intent open to any app. The rest are bound to the network's package,
        // and VK is also bound to that package's SendActivity class.
        if (socialType == SocialType.OTHER) {

        } else {
            shareIntent.setPackage(socialType.getPackageName());
            if (socialType == SocialType.VK) {
                shareIntent.setClassName(socialType.getPackageName(), socialType.getPackageName() + ".SendActivity");
            }
        }
        startActivity(shareIntent);
    }

    /**
     * Returns true when the package manager finds package info for targetPackage, and false when
     * it throws NameNotFoundException.
     */
    public static boolean isPackageExisted(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
