/*
 * Share menu for the current message of the host activity, which must be a MessageListActivity
 * because both helper casts assume it. It loads the user's contacts over the network into a
 * sticky-header list whose header is a strip of social targets. Selecting contacts turns the
 * bottom button from close into send. Sending forwards the current message to the picked friends
 * and groups and finishes the activity. Tapping a social target asks ShareController to prepare
 * the message, and ShareCallback then copies a link or fires a send intent. While the view exists,
 * a local receiver keeps the adapter's groups in step with group broadcasts.
 */
package im.hipe.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import im.hipe.Constants;
import im.hipe.Intents;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.activity.BaseActivity;
import im.hipe.activity.MessageListActivity;
import im.hipe.adapter.ContactsAdapter;
import im.hipe.adapter.SocialAdapter;
import im.hipe.controller.SelectContactsController;
import im.hipe.controller.ShareController;
import im.hipe.model.AvailableContacts;
import im.hipe.model.Friend;
import im.hipe.model.Group;
import im.hipe.model.HipeException;
import im.hipe.model.Message;
import im.hipe.model.SocialType;
import im.hipe.request.BaseRequestListener;
import im.hipe.request.GetContactsRequest;
import im.hipe.view.LinearLayoutWithAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ShareMenuFragment extends Fragment implements ContactsAdapter.OnContactSelectedListener,
	ContactsAdapter.ShowViaSmsListener, AdapterView.OnItemClickListener, SocialAdapter.OnSocialClickListener
{
	private static final String TAG = "hipe.ShareMenuFragment";

	private StickyListHeadersListView listView;
	/**
	 * Stays null until the contacts request succeeds, so every reader checks it first; until then
	 * the button shows close.
	 */
	private ContactsAdapter mContactsAdapter;
	/**
	 * Acts as both the close and the send button, depending on whether anything is selected.
	 */
	private TextView tvSend;
	private Receiver mReceiver;
	/**
	 * Results arrive asynchronously through ShareCallback, never as return values.
	 */
	private ShareController mShareController;

	//region ================== Life cycle ===============

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ShareCallback shareCallback = new ShareCallback();
		// Built in onCreate so it exists before the view, and so before any social item can be
		// tapped.
		mShareController = new ShareController(getBaseActivity(), shareCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.share_menu, container, false);
		listView = (StickyListHeadersListView) v.findViewById(R.id.list);
		// Inflated against the wrapped inner list because it becomes that list's first row, which
		// moves every contact position up by one.
		View header = createHeader(inflater, listView.getWrappedList());
		listView.addHeaderView(header);

		tvSend = (TextView) v.findViewById(R.id.tvSend);
		tvSend.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) {
				onActionClick();
			}
		});

		// Runs on every view creation, so a recreated view reloads contacts and replaces the
		// adapter.
		requestShareContacts();
		mReceiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_GROUP_CREATED);
		filter.addAction(Constants.ACTION_GROUP_RENAMED);
		filter.addAction(Constants.ACTION_GROUP_DELETED);
		// Paired with the unregister in onDestroyView, so each registration lives exactly as long
		// as one view.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);

		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The null reset guards against unregistering the same receiver twice.
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	private View createHeader(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.share_menu_header, container, false);
		LinearLayoutWithAdapter vTape = (LinearLayoutWithAdapter) v.findViewById(R.id.tapeView);
		SocialAdapter socialAdapter = new SocialAdapter(getBaseActivity(), getChildFragmentManager(),
			SocialAdapter.Type.SHARE);
		socialAdapter.setOnItemClickListener(this);
		vTape.setAdapter(socialAdapter);
		socialAdapter.notifyDataSetChanged();
		return v;
	}
	//endregion

	//region ================ GUI ========================
	private void updateSendButton() {
		// Send mode needs at least one selected position; an empty selection or a missing adapter
		// falls back to close.
		if (mContactsAdapter != null && !mContactsAdapter.getSelectedPositions().isEmpty()) {
			tvSend.setText(R.string.send);
			int bgColor = getResources().getColor(R.color.compose_action_bg_send);
			tvSend.setBackgroundColor(bgColor);
		} else {
			tvSend.setText(R.string.close);
			int bgColor = getResources().getColor(R.color.compose_done_bg);
			tvSend.setBackgroundColor(bgColor);
		}
	}
	//endregion GUI

	//region ================== Actions ==================
	private void onActionClick() {
		if (mContactsAdapter != null && !mContactsAdapter.getSelectedPositions().isEmpty()) {
			sendForward();
		} else {
			closeMenu();
		}
	}

	private void closeMenu() {
		Intent intent = new Intent(MessageListActivity.ACTION_CLOSE_MENU);
		// Delivered synchronously, so the receivers have handled the close before this returns.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);
	}


	private void sendForward() {
		SelectContactsController controller = new SelectContactsController(getBaseActivity(),
			new SelectContactsController.SelectContactsCallback() {
				@Override public void onContactsSelected(@NotNull ArrayList<Friend> friends, @NotNull ArrayList<Group> groups) {
					continueSendForward(friends, groups);
				}
		});
		// The controller reads the selection from the adapter and reports the chosen friends and
		// groups through the callback, which continues the send.
		controller.select(mContactsAdapter);
	}

	private void continueSendForward(ArrayList<Friend> friends, ArrayList<Group> groups) {
		Message message = getMessageListActivity().getCurrentMessage();
		// The forward is a new message built from the one currently shown, not the shown message
		// itself.
		Message forward = Message.createForward(message);
		Intent intent = Intents.sendMessage(getActivity(), forward, friends, groups);
		// The broadcast is queued rather than delivered inline, so finishing the activity right
		// after does not stop it from being sent.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		getActivity().finish();
	}
	//endregion Actions

	//region ================= Network ===================
	private void requestShareContacts()
	{
		getBaseActivity().showProgress();
		// Contacts are requested for the stored uid of the signed-in user.
		long userId = Storage.instance.getMyUid();
		GetContactsRequest request = new GetContactsRequest(getActivity(), userId);
		GetShareContactsRequestListener listener = new GetShareContactsRequestListener();
		getBaseActivity().getSpiceManager().execute(request, listener);
	}

	private final class GetShareContactsRequestListener extends BaseRequestListener<AvailableContacts>
	{
		public GetShareContactsRequestListener()
		{
			super(getBaseActivity());
		}

		@Override
		public boolean handleError(HipeException error)
		{
			// Hiding progress here keeps a failed request from leaving the spinner up; no adapter
			// is built, so the button stays close.
			getBaseActivity().hideProgress();
			return false;
		}

		@Override
		public void onRequestSuccess(AvailableContacts contacts)
		{
			Log.v(TAG, "onRequestSuccess: " + contacts);
			getBaseActivity().hideProgress();
			onShareContactsGot(contacts);
		}
	}
	//endregion

	//region ================ Callbacks =================
	@Override public void showViaSms(boolean show) {
	}

	@Override public void onContactSelected(Object contact, boolean isSelected) {
		// Each toggle re-evaluates the button, so it flips back to close when the last selection
		// is cleared.
		updateSendButton();
	}

	private void onShareContactsGot(AvailableContacts contacts)
	{
		// A new adapter replaces any earlier one, which drops the previous selection.
		mContactsAdapter = new ContactsAdapter(getBaseActivity(), contacts, this);
		listView.setAdapter(mContactsAdapter);
		listView.setOnItemClickListener(this);
		mContactsAdapter.setOnContactSelectedListener(this);
		mContactsAdapter.notifyDataSetChanged();
		// Button state must follow the fresh adapter, which may start with positions already
		// selected.
		updateSendButton();
	}
	//endregion Callbacks

	//region ================ Helpers ====================
	private BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}
	private MessageListActivity getMessageListActivity() {
		return (MessageListActivity) getActivity();
	}
	//endregion Helper


	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Remove header first position
		if (position != 0) mContactsAdapter.onItemClick(parent, view, position - 1, id);
	}

	@Override public void onSocialClick(int position, SocialAdapter.Item item) {
		shareMessage(item);
	}

	private void shareMessage(SocialAdapter.Item item) {
		SocialType socialType = item.getSocialType();
		// The spinner stays up until ShareCallback reports either completion or an error.
		getBaseActivity().showProgress();
		Message message = getMessageListActivity().getCurrentMessage();
		mShareController.prepareToShare(socialType, message);
	}

	private void sendSharingIntent(@NotNull SocialType socialType, @NotNull String code, String preview) {
		// Logged for every target, including COPY.
		sendStats(socialType);
		if (socialType == SocialType.COPY) {
			copyContent(code);
		} else {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			// Instagram and VK share an image, so they require a preview.
			if (socialType == SocialType.INSTAGRAM || socialType == SocialType.VK) {
				if (preview == null) throw new IllegalArgumentException("Preview can not be null with socialType " + socialType);
				shareIntent.setType("image/*");
				Uri uri = Uri.parse(preview);
				if (TextUtils.isEmpty(uri.getScheme())) uri = Uri.parse("file://" + preview);

				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				shareIntent.setType("text/plain");
			}

			// Instagram gets no text; VK gets only the first message line plus the link; every
			// other target gets both message lines plus the link.
			if (socialType != SocialType.INSTAGRAM) {
				StringBuilder builder = new StringBuilder(getString(R.string.share_message1));
				if (socialType != SocialType.VK) {
					builder.append("\n").append(getString(R.string.share_message2));
				}
				builder.append(getString(R.string.share_link, code));
				shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
			}
			// OTHER leaves the package unset, so the system picks the receiving app. Every other
			// type is pinned to its package, and VK is also pinned to that package's SendActivity.
			if (socialType != SocialType.OTHER) {
				shareIntent.setPackage(socialType.getPackageName());
				if (socialType == SocialType.VK) {
					shareIntent.setClassName(socialType.getPackageName(), socialType.getPackageName() + ".SendActivity");
				}
			}
			startActivity(shareIntent);
		}
	}

	private void sendStats(@NotNull SocialType socialType) {
		Map<String, String> params = new HashMap<>();
		params.put("Social", socialType.toString());
		FlurryAgent.logEvent("Share_message", params);
	}

	private void copyContent(@NotNull String code) {
		// Only the link is copied, without the message lines the send intents carry.
		String link = getString(R.string.share_link, code);
		// Older platforms only have the text clipboard; Honeycomb and later use ClipData on the
		// content clipboard.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(link);
		} else {
			android.content.ClipboardManager clipboard =
				(android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied Text", link);
			clipboard.setPrimaryClip(clip);
		}
	}

	private final class ShareCallback implements ShareController.ShareCallback {

		@Override public void onPrepareComplete(@NotNull SocialType socialType, @NotNull String code, String preview) {
			getBaseActivity().hideProgress();
			sendSharingIntent(socialType, code, preview);
		}

		@Override public void onPrepareError(@NotNull SocialType socialType) {
			// Nothing is shown to the user on failure; the menu simply stays open.
			getBaseActivity().hideProgress();
		}

	}

	/**
	 * Registered for the three group actions only, so any other action falls through the switch
	 * untouched.
	 */
	private final class Receiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent) {
			// Broadcasts arriving after the activity is gone or finishing, or before the contacts
			// have come (they bring the groups as they are then), are ignored.
			if (getActivity() == null || getActivity().isFinishing() || mContactsAdapter == null) return;

			String action = intent.getAction();
			switch (action) {
				case Constants.ACTION_GROUP_CREATED: {
					// Created and renamed both reload the full group set from Storage rather than
					// patching a single entry.
					Collection<Group> groups = Storage.instance.getGroups().values();
					mContactsAdapter.setGroups(groups);
					break;
				}
				case Constants.ACTION_GROUP_RENAMED: {
					mContactsAdapter.setGroups(Storage.instance.getGroups().values());
					break;
				}
				case Constants.ACTION_GROUP_DELETED: {
					// Deletion is applied by dialog id, which the adapter resolves itself.
					String dialogId = intent.getStringExtra(Constants.EXTRA_DIALOG_ID);
					mContactsAdapter.onGroupDeleted(dialogId);
					break;
				}
			}
		}
	}
}
