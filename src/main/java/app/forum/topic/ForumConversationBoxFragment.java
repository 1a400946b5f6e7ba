/*
 * Shows one forum module's conversations as a list that loads page by page. ConversationLoadTask
 * fetches page `page + 1` of `pageSize` items from appContext.forumManager in the background. On
 * success it advances page, then creates or extends ConversationAdapter, and removes the loading
 * footer once a page comes back short. Reaching the bottom of the list starts the next load.
 * Refresh and a result from the new-conversation screen reset page to -1 and reload from page 0.
 * Taps are shifted past the header row and passed to the host activity, which must implement
 * OnConversationSelectedListener.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ksa.news_today.R;

import app.data.model.AccountSession;
import app.data.model.ConversationPage;
import app.data.model.ForumConversation;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.feed.util.DisplayUtils;
import app.feed.util.ErrorLogger;
import app.core.service.ForumRepository;
import app.feed.helper.AsyncJob;
import app.core.helper.IconTinter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * Set in onAttach from the host activity; openConversation calls it.
	 */
	public OnConversationSelectedListener listener;
	public ApplicationContext appContext;
	public long moduleId;
	public TextView emptyView;
	public ListView listView;
	/**
	 * Index of the last page that loaded successfully; -1 means none, so the next request asks for
	 * page 0.
	 */
	public int page = -1;
	public int pageSize = 20;
	/**
	 * Cleared when a page returns fewer than pageSize rows; it stops scroll-triggered loads and
	 * the footer is removed.
	 */
	public boolean hasMore = true;
	public View footerView;
	public boolean loading = false;
	public ConversationAdapter adapter;
	/**
	 * Also acts as a guard: scrolling and refresh start a new load only when this is null or
	 * finished, so at most one of those runs at a time.
	 */
	public ConversationLoadTask loadTask;
	public AccountSession forumModule;

	public ForumConversationBoxFragment() {
	}

	/**
	 * Returns the pixel size of the actionBarSize attribute from obtainStyledAttributes, or -1
	 * when the attribute has no value.
	 */
	public int getActionBarHeight() {
		final TypedValue typedValue = new TypedValue();
		final int[] actionBarHeightAttr = new int[]{R.attr.actionBarSize};

		final TypedArray values = getActivity().obtainStyledAttributes(
				typedValue.data, actionBarHeightAttr);
		final int actionBarHeight = values.getDimensionPixelSize(0, -1);
		// The TypedArray is read before recycle because it must not be used afterwards.
		values.recycle();
		return actionBarHeight;
	}

	/**
	 * The fade animation does not change visibility, so FadeOutListener hides the bar when the
	 * fade ends. The view check covers a task that finishes after the view is gone.
	 */
	public final void fadeOutProgressBar() {
		try {
			if (getView() != null) {
				final ProgressBar progressBar = (ProgressBar) getView()
						.findViewById(R.id.progress);
				final Animation animation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(animation);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	public final void openConversation(int position) {
		// The header view sits at list position 0, so list position 3 maps to adapter item 2.
		ForumConversation conversation = adapter.getItem(position - 1);
		// The conversation is stored on the shared application context before the listener runs,
		// so the screen it opens can read it.
		appContext.selection.conversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);
	}

	/**
	 * With no view, findViewById throws; the exception is logged and not passed on.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressBar = getView().findViewById(
					R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		try {
			((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar()
					.setDisplayHomeAsUpEnabled(true);
			((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar()
					.setHomeButtonEnabled(true);
			// This fragment expects its module id under "ARG_MODULE_ID"; forumModule is later used
			// for the sign-in check.
			moduleId = getArguments().getLong("ARG_MODULE_ID");

			forumModule = appContext.forumManager.getAccountSession(moduleId);

			// empty view
			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			// list view
			listView = view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// header
			final View header = new View(getActivity());
			// Spacer row as tall as the action bar plus 2dp. For example, a 168px bar at density 3
			// gives 168 + 6 = 174px.
			header.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0F)));
			header.setMinimumHeight(getActionBarHeight());
			header.setClickable(true);
			listView.addHeaderView(header);

			// handle list view item clicks
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The loading footer row holds no conversation.
					if (parent.getItemAtPosition(position) != null)
						openConversation(position);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True only at the very bottom of the list, footer included. With a header, 20
					// rows and a footer (22 items), the first visible index 16 plus 6 visible rows
					// equals 22.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 &&
							firstVisibleItem + visibleItemCount == totalItemCount &&
							!loading
							&& loadTask != null && loadTask.getStatus() == AsyncJob.Status.FINISHED) {
						loadTask = new ConversationLoadTask();
						loadTask.execute();
					}
				}
			});

			// The footer shows while more pages are expected; onPostExecute removes it after the
			// last page arrives.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// When the view is rebuilt but this instance survives, a finished task's adapter is
			// attached again instead of reloading. A task still running fills the new list itself
			// in onPostExecute, because it reads the listView field.
			if (loadTask != null) {
				if (loadTask.getStatus() == AsyncJob.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						// A finished task with no adapter means every load so far failed, since a
						// successful load always creates one; the empty view is shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation: nothing has loaded yet, so page 0 is requested.
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 8 matches the startActivityForResult call for the new-conversation screen; only
		// RESULT_FIRST_USER from it triggers a reload.
		if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
			if (adapter != null) {
				// Rows are cleared and both views hidden, so only the progress bar shows until the
				// first page arrives again.
				adapter.clear();
				adapter.notifyDataSetChanged();

				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// Resetting to -1 makes the next load request page 0, and paging starts again.
			page = -1;
			hasMore = true;
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// A host that does not implement the interface fails here at attach time, with a
			// message naming the activity.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the refresh and new-conversation items
		// appear.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			// Change the icon color depending to the theme
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);
			// White or grey600 icons are picked to contrast with the theme's action bar
			// background.
			int contrastColor = ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
			if (contrastColor == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshItem, R.color.white);

				newConversationItem.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, newConversationItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refreshItem, R.color.grey600);

				newConversationItem.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, newConversationItem, R.color.grey600);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case R.id.menu_new_conversation:
				// A user who is not signed in gets the sign-in screen, started without a result,
				// so the list does not reload after it. A signed-in user gets the new-conversation
				// screen with request code 8.
				if (!forumModule.isSignedIn()) {
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					appContext.startActivity(intent);
				} else {
					Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					getActivity().startActivityForResult(intent, 8);
				}

				break;
			case R.id.menu_refresh:
				// Refresh does nothing while a load is still running.
				if (loadTask == null || (loadTask != null && loadTask.getStatus() == AsyncJob.Status.FINISHED)) {
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();

						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					page = -1;
					hasMore = true;
					loadTask = new ConversationLoadTask();
					loadTask.execute();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_refresh);
		item.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Binds conversations to card rows. The author's display name and avatar are looked up in the
	 * conversation's extras, keyed by the author string.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {


		public LayoutInflater inflater;
		public List<ForumConversation> conversations;
		public ApplicationContext appContext;
		public int layoutResId;

		/**
		 * `resource` goes to ArrayAdapter and `layoutResId` is used for the rows. ArrayAdapter
		 * keeps the given list, so `conversations` stays in step with addAll and clear.
		 */
		public ConversationAdapter(Context context, int resource, List<ForumConversation> objects, int layoutResId) {
			super(context, resource, objects);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.conversations = objects;
			this.layoutResId = layoutResId;

			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {


			ConversationViewHolder holder;
			try {
				if (convertView == null) {
					// A new row is inflated only when none is recycled; the holder caches its
					// child views in the row's tag so later binds skip findViewById.
					convertView = inflater.inflate(layoutResId, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = convertView.findViewById(R.id.conversationauthor);
					holder.timeView = convertView.findViewById(R.id.conversationtime);
					holder.titleView = convertView.findViewById(R.id.conversationtitle);
					holder.shortContentView = convertView.findViewById(R.id.shortcontent);
					holder.avatarView = convertView.findViewById(R.id.usericon);
					convertView.setTag(holder);
				} else {
					holder = (ConversationViewHolder) convertView.getTag();
				}

				// Populate the data into the template view using the data object
				ForumConversation conversation = conversations.get(position);

				String userName = null;
				String iconUrl = null;
				// extras maps an author to a map of user fields; either field may be missing.
				if (conversation.extras != null) {
					if (conversation.extras.containsKey(conversation.author)) {
						final HashMap<String, Object> user = (HashMap<String, Object>) conversation.extras.get(conversation.author);

						if (user.containsKey("icon_url")) {
							iconUrl = (String) user.get("icon_url");
						}

						if (user.containsKey("username")) {
							// The user name arrives as bytes and is decoded with the platform
							// default charset.
							userName = new String((byte[]) user.get("username"));
						}
					}
				}

				// Every row sets its avatar, so a recycled row keeps none of the previous one.
				if (iconUrl != null && iconUrl.length() > 0) {
					Uri uri = Uri.parse(iconUrl);

					com.facebook.drawee.interfaces.DraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
							.setUri(uri)
							.setAutoPlayAnimations(true)
							.setOldController(holder.avatarView.getController())
							.build();
					holder.avatarView.setController(controller);
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// Falls back to the raw author value when extras give no user name.
				if (userName == null)
					userName = conversation.author;
				holder.authorView.setText(userName);

				Date conversationDate = conversation.date;
				if (conversationDate != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// Conversations from today show a time and older ones show a date, both in the
					// device's default time zone.
					if (DateUtils.isSameDay(conversationDate, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(appContext, conversationDate, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext, conversationDate, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					// The empty text clears any time left from a recycled row.
					holder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// title view
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					// A null or empty title hides the title view, so the recycled row shows no
					// stale title.
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				// Any failure while binding is logged, and the row is returned as far as it was
				// filled.
				ErrorLogger.logException(e);
			}
			return convertView;
		}
	}

	/**
	 * Runs the three phases of one page load: onPreExecute and onPostExecute on the UI thread,
	 * doInBackground off it.
	 */
	public class ConversationLoadTask extends AsyncJob<Void, Void, ForumRepository.ApiResponse<ConversationPage>> {

		@Override
		public void onPreExecute() {
			// empty view
			emptyView.setVisibility(View.GONE);

			// The bar shown here is faded out in onPostExecute on both success and failure.
			showProgressBar();
		}

		@Override
		public ForumRepository.ApiResponse<ConversationPage> doInBackground(Void... voids) {
			try {
				// page itself is left alone here; onPostExecute advances it only on success.
				int loadPage = page + 1;

				return appContext.forumManager.getConversations(moduleId, loadPage, pageSize);
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}

			// Returning null after an exception sends onPostExecute to its failure branch with the
			// standard error message.
			return null;
		}

		@Override
		public void onPostExecute(ForumRepository.ApiResponse<ConversationPage> response) {
			// The task can outlive the fragment; once detached, the views, the context and
			// getString are not usable.
			if (!isAdded())
				return;

			if (response != null && response.success && response.data != null && response.data.conversations != null && response.data.conversations.size() >= 0) {
				// increase current page
				page++;

				// The first successful page creates the adapter around the returned list, with the
				// card layout picked by the current theme.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext,
								R.layout.forum_conversation_box, response.data.conversations,
								R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext,
								R.layout.forum_conversation_box, response.data.conversations,
								R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					// Later pages are appended. The adapter is set again if the list has none, as
					// when the view was rebuilt while this task ran.
					adapter.addAll(response.data.conversations);
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}
				// With pageSize 20, a page of 13 rows ends paging. A page of exactly 20 keeps
				// hasMore true, so paging ends only when a later fetch returns fewer.
				if (response.data.conversations.size() < pageSize) {
					hasMore = false;
				}
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}
				if (adapter != null && adapter.getCount() != 0) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				// After a first load or a refresh, the list scrolls to the first row below the
				// header.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;

				fadeOutProgressBar();
			} else {
				// page is left unchanged, so a later refresh retries the same page. The server's
				// message is shown when it has one. Rows of earlier pages stay shown.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				String errorMessage = getString(R.string.standard_error_message);
				if (response != null && response.message != null && response.message.length() > 0) {
					errorMessage = response.message;
				}
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

			fadeOutProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}
	}

	/**
	 * Caches a card row's child views so getView looks them up once per inflated row.
	 */
	public class ConversationViewHolder {
		public TextView authorView;
		public TextView titleView;
		public TextView timeView;
		public TextView shortContentView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Implemented by the host activity, which receives the module id and the tapped conversation's
	 * id.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * Hides the progress bar when its fade-out ends, since the animation alone leaves it visible.
	 */
	public class FadeOutListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}
}
