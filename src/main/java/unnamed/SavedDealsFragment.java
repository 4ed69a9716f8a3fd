/*
 * Shows the deals of the "saved" section in a grid RecyclerView fed by a CursorLoader over the
 * content provider's cross-reference table. It switches between the list, an empty-state
 * notification and a sign-in prompt depending on row count and login state. onCreateView starts
 * loader 37 and builds the list, swipe-to-unsave and a decoration that paints the gap while rows
 * animate after a removal. onLoadFinished hands the cursor to the adapter, restores the saved
 * scroll position once and calls updateEmptyState. Login, logout and item-tap events arrive
 * through the event bus only between onStart and onStop.
 */
package unnamed;

import org.greenrobot.eventbus.Subscribe;
import android.support.v4.util.ArrayMap;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.activity.BrowserActivity;
import com.alriro.activity.ContentDetailActivity;
import com.alriro.activity.MyDealsActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.db.SQLiteContentProvider;
import com.alriro.model.ContentItem;
import com.alriro.model.ContentSection;
import com.alriro.model.Coupon;

import org.greenrobot.eventbus.ThreadMode;

public final class SavedDealsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Looked up under "saved" in onCreateView; its section id filters the loader query, and its
	 * update() is called on create, resume and pull-to-refresh.
	 */
	private ContentSection section;

	private RecyclerView recyclerView;
	private TextView signInBenefitsText;
	private TextView signInButton;
	private View signInLayout;
	private TextView notificationText;
	private View notificationLayout;
	private SwipeRefreshLayout swipeRefresh;
	private View bottomLine;

	/**
	 * Read by the swipe callback to map positions to items, by tap logging for the item count, and
	 * by the login events to reach the current cursor.
	 */
	SavedDealsSectionedAdapter adapter;
	Activity mActivity;

	/**
	 * Layout-manager state taken from the saved bundle; it is applied once in onLoadFinished and
	 * then cleared, so later reloads do not jump the scroll position back.
	 */
	Parcelable savedRecyclerState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Must be set before restartLoader, because restartLoader can call onCreateLoader right
		// away and that reads section.getSectionId().
		section = ContentSectionRegistry.getSection(getActivity(), "saved");

		// Restore position of recyclerView
		if (savedInstanceState != null && savedInstanceState.containsKey("recyclerview state key")) {
			// Read under the same key that onSaveInstanceState writes.
			savedRecyclerState = savedInstanceState.getParcelable("recyclerview state key");
		}

		// Loader id 37 is used only by this fragment; the query it runs is built in onCreateLoader().
		LoaderManager.getInstance(getActivity()).restartLoader(37, null, this);

		// The create-time update passes false, while the pull-to-refresh gesture passes true.
		if (AlriRoApplication.getInstance().getUserManager().isLoggedIn()) {
			// refresh only if user is logged in
			section.update(getActivity().getContentResolver(), false);
		}

		View rootView = inflater.inflate(R.layout.fragment_my_deals_saved, container, false);

		adapter = new SavedDealsSectionedAdapter(getActivity());
		mActivity = getActivity();

		RecyclerView.LayoutManager layoutManager;
		// Column count comes from a resource, so it can differ between device configurations.
		final int columns = getResources().getInteger(R.integer.feed_columns);
		layoutManager = new GridLayoutManager(getActivity(), columns);

		recyclerView = rootView.findViewById(R.id.rv_saved_deals);

		DividerItemDecoration dividerDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
		dividerDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.grid_dividers));
		recyclerView.addItemDecoration(dividerDecoration);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		swipeRefresh = rootView.findViewById(R.id.swipe_refresh_saved_deals);
		// Refresh starts disabled for signed-out users; onResume and LoggedInEvent turn it back
		// on.
		if (!AlriRoApplication.getInstance().getUserManager().isLoggedIn()) {
			swipeRefresh.setEnabled(false);
		}
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() {
				// If a fetch is already running, the spinner is stopped at once instead of
				// starting a second update; otherwise updateViews clears the spinner when the
				// loader delivers new data.
				if (section.isFetching()) {
					swipeRefresh.setRefreshing(false);
				} else {
					section.update(getActivity().getContentResolver(), true);
				}
			}
		});

		notificationLayout = rootView.findViewById(R.id.saved_deals_notification_layout);
		signInLayout = rootView.findViewById(R.id.saved_deals_sign_in_layout);

		notificationText =  rootView.findViewById(R.id.my_saved_deals_notification_text);
		signInBenefitsText = rootView.findViewById(R.id.my_saved_deals_sign_in_benefits_text);
		signInButton = rootView.findViewById(R.id.my_saved_deals_sign_in);
		bottomLine = rootView.findViewById(R.id.myDeals_bottom_line);

		// Opens the login dialog; a successful login then arrives as LoggedInEvent, which
		// re-enables refresh and recomputes the empty state.
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
				loginDialogFragment.show(getFragmentManager(), "loginDialog");
			}
		});

		recyclerView.setHasFixedSize(true);

		// SimpleCallback with no drag directions and swipe allowed both left and right.
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

			// The drawables and margin are created lazily on the first swipe draw, because they
			// need the fragment attached to a context.
			private boolean drawablesReady;
			private Drawable background;
			private Drawable deleteIcon;
			private int iconMargin;

			// Loads the strip colour, the delete icon tinted white and the icon's side margin from
			// resources, then marks them ready.
			private void prepareDrawables() {
				background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.alriro_error_step3));
				deleteIcon = ContextCompat
						.getDrawable(getActivity(), R.drawable.ic_delete_white);
				deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
				iconMargin =
						(int) getActivity().getResources().getDimension(R.dimen.alert_tab_swipe_image_side_margin);

				drawablesReady = true;
			}

			// Dragging is never enabled (drag flags are 0), so moves are refused.
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				// Only ContentItemViewHolder rows can be swiped; section headers and any other row
				// type return 0 and stay in place.
				if (viewHolder instanceof ContentItemViewHolder) {
					return super.getMovementFlags(recyclerView, viewHolder);
				}
				return 0;
			}

			// A swipe in either direction unsaves the deal at that adapter position. A null item
			// is logged and reported with a toast. Otherwise an analytics event with the item path
			// is sent before unsaveDeal is called. Any exception is caught and logged, so a failed
			// swipe does not crash the screen.
			@Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				if (direction == ItemTouchHelper.LEFT || direction == ItemTouchHelper.RIGHT) {
					try {
						int position = viewHolder.getAdapterPosition();
						TypedId item = adapter.getItem(position);

						if (item == null) {
							AlriRoApplication.getInstance().getAnalytics().logError(
									"Error in MyDealsSavedFragment - getContentItemIdFromPosition returned null",
									null);
							MessageUtils.showToast(
									getActivity(), R.string.my_deals_swipe_error, false, Toast.LENGTH_SHORT);
						} else {
							ArrayMap<String, String> params = new ArrayMap<String, String>();
							params.put("uri", adapter.getItemPath(position));
							params.put("action", "swipe");
							AlriRoApplication.getInstance().getAnalytics()
									.logEvent("dealRemoveSaved", params);
							AlriRoApplication.getInstance().getUserManager().unsaveDeal(item, true);
						}
					} catch (Exception e) {
						ArrayMap<String, String> params = new ArrayMap<String, String>();
						params.put("Exception", e.toString());
						AlriRoApplication.getInstance().getAnalytics().logError("Error in MySavedDealsFragment - caught exception in swipe", params);
					}
				}
			}

			// Skips drawing for holders with no adapter position. Otherwise it paints a coloured
			// strip over the uncovered width and centres the icon vertically. For example, with
			// top 100, bottom 300 and a 48 px icon, the icon spans 176 to 224.
			@Override public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				if(viewHolder.getAdapterPosition()==RecyclerView.NO_POSITION){
					return;
				}

				// A left swipe has negative dX, so the strip runs from right + dX to the right
				// edge. For example, right 1080 and dX −200 gives 880 to 1080, and the icon sits
				// iconMargin in from the right.
				if (dX < 0) {
					int swipeDistance = (int) dX;
					View itemView = viewHolder.itemView;

					if (!drawablesReady) {
						prepareDrawables();
					}

					background.setBounds(itemView.getRight() + swipeDistance, itemView.getTop(), itemView.getRight(),
							itemView.getBottom());
					background.draw(c);

					int itemHeight = itemView.getBottom() - itemView.getTop();
					int intrinsicWidth = deleteIcon.getIntrinsicWidth();
					int intrinsicHeight = deleteIcon.getIntrinsicHeight();

					int deleteIconLeft = itemView.getRight() - iconMargin - intrinsicWidth;
					int deleteIconRight = itemView.getRight() - iconMargin;
					int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
					int deleteIconBottom = deleteIconTop + intrinsicHeight;

					deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
					deleteIcon.draw(c);
				} else if (dX > 0) {
					int swipeDistance = (int) dX;
					View itemView = viewHolder.itemView;

					if (!drawablesReady) {
						prepareDrawables();
					}

					background.setBounds(itemView.getLeft(),
							itemView.getTop(),
							itemView.getLeft() + swipeDistance,
							itemView.getBottom());
					background.draw(c);

					int itemHeight = itemView.getBottom() - itemView.getTop();
					int intrinsicWidth = deleteIcon.getIntrinsicWidth();
					int intrinsicHeight = deleteIcon.getIntrinsicHeight();

					int deleteIconLeft = itemView.getLeft() + iconMargin;
					int deleteIconRight = itemView.getLeft() + iconMargin + intrinsicWidth;
					int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
					int deleteIconBottom = deleteIconTop + intrinsicHeight;

					deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
					deleteIcon.draw(c);
				}
				// The default implementation moves the row by dX, so the strip drawn above stays
				// visible only where the row has slid away.
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
		}).attachToRecyclerView(recyclerView);

		// While the item animator runs, this paints the area not covered by any row, which is the
		// gap left by a removed item as its neighbours close in.
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

			private boolean initialized;
			private Drawable background;

			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				// The drawable is created once on the first draw and reused.
				if (!initialized) {
					background = new ColorDrawable(Color.RED);
					initialized = true;
				}

				if (parent.getItemAnimator().isRunning()) {

					// some items might be animating down and some items might be animating up to close the gap left by the removed item
					// this is not exclusive, both movement can be happening at the same time

					// find first child with translationY > 0
					// and last one with translationY < 0
					// we're after a rect that is not covered in recycler-view views at this point in time
					View lastViewComingDown = null;
					View firstViewComingUp = null;

					// The rectangle always spans the full width. top and bottom stay 0 when no
					// child is translated, which leaves an empty rectangle that draws nothing.
					final int left = 0;
					final int right = parent.getWidth();

					int top = 0;
					int bottom = 0;

					// Check all views to find animation steps
					int childCount = parent.getLayoutManager().getChildCount();
					// Walks children in layout order, so the last negatively translated child and
					// the first positively translated child are the two rows bordering the gap.
					for (int i = 0; i < childCount; i++) {
						View child = parent.getLayoutManager().getChildAt(i);
						if (child.getTranslationY() < 0) {
							// view is coming down
							lastViewComingDown = child;
						} else if (child.getTranslationY() > 0) {
							// view is coming up
							if (firstViewComingUp == null) {
								firstViewComingUp = child;
							}
						}
					}

					// Example: a row above with bottom 500 and translationY −120 gives top 380,
					// and a row below with top 500 and translationY 120 gives bottom 620. The
					// painted gap is then 380 to 620.
					if (lastViewComingDown != null && firstViewComingUp != null) {
						// views are coming down AND going up to fill the void
						top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
						bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
					} else if (lastViewComingDown != null) {
						// views are going down to fill the void
						top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
						bottom = lastViewComingDown.getBottom();
					} else if (firstViewComingUp != null) {
						// views are coming up to fill the void
						top = firstViewComingUp.getTop();
						bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
					}

					background.setBounds(left, top, right, bottom);
					background.draw(c);
				}
				super.onDraw(c, parent, state);
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Always updates, except for the saved section while signed out.
		if (!section.isSaved() || AlriRoApplication.getInstance().getUserManager().isLoggedIn()) {
			// don't fetch if we are in saved deals view and user is not logged in
			section.update(getActivity().getContentResolver(), false);
		}

		// Re-syncs the refresh gesture on resume, because login changes that happen after onStop
		// are not received by the event handlers.
		if (section.isSaved()) {
			swipeRefresh.setEnabled(AlriRoApplication.getInstance().getUserManager().isLoggedIn());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration in onStart must stay paired with unregister in onStop. EventBus rejects
		// registering the same subscriber twice.
		EventBusProvider.getBus().register(this);
	}

	@Override
	public void onStop() {
		EventBusProvider.getBus().unregister(this);
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save position of recyclerView
		outState.putParcelable("recyclerview state key", recyclerView.getLayoutManager().onSaveInstanceState());
	}


	/**
	 * Delivered on the posting thread. Returns early when getUserVisibleHint() is false, so a
	 * fragment not marked visible ignores the tap. Items of type 3 are handled as Coupon; all
	 * others open ContentDetailActivity with the section name, the tapped index and the item in a
	 * bundle.
	 */
	@Subscribe
	public void onEvent(ItemTappedEvent itemPosition) {
		if ( ! getUserVisibleHint() ) {
			return;
		}

		final int itemPos = itemPosition.position;
		ContentItem item = itemPosition.item;
		int kind = item.key.type;
		if ( kind != 3) {
				Intent intent = new Intent(getActivity(), ContentDetailActivity.class);

				// Pass it the name of our current tab.
				intent.putExtra("section_name", section.getType());

				// The index indicates which item to show initially.
				intent.putExtra("section_index", itemPos);
				Bundle bundle = new Bundle();
				bundle.putParcelable("content_item", item);
				intent.putExtra("content_item_bundle", bundle);
				// Start the ContentDetailActivity.
				startActivity(intent);
				ArrayMap<String, String> params = new ArrayMap<>();
				params.put("action", "touch");
				params.put("sourceURL", "https://api.shopping.example/" + section.getUrl());
				params.put("uri", item.getPath());
				params.put("index", String.valueOf(itemPos));
				params.put("count", String.valueOf(adapter.getItemCount()));
				AlriRoApplication.getInstance().getAnalytics()
						.logEvent("contentView", params);
		} else { // Coupon
			final String clickUrl = ((Coupon)item).getClickUrl2();
			final String couponCodes = ((Coupon)item).getCouponCodes2();
			// A coupon with codes opens in the in-app BrowserActivity together with its codes; one
			// without codes goes through ActivityNavigator.openUrl.
			if (couponCodes.length() > 0) {
				Intent intent = new Intent(getActivity(), BrowserActivity.class);
				intent.putExtra("url", clickUrl);
				intent.putExtra("codes", ((Coupon)item).getCouponCodes());
				startActivity(intent);
			} else {
				ActivityNavigator.openUrl(getContext(), clickUrl);
			}
			ArrayMap<String, String> params = new ArrayMap<>();
			params.put("uri", item.getPath());
			params.put("touchTarget", "feed");
			AlriRoApplication.getInstance().getAnalytics().logInteraction("couponOpen", params);
		}
		// Runs for both branches, so the last touched type is recorded for every tap.
		AlriRoApplication.getInstance().getApptimizeConfig()
				.setLastTouchedType(kind);

	}

	/**
	 * Main-thread delivery is required because this touches views. It disables refresh and
	 * recomputes the empty state from the adapter's current cursor.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LoggedOutEvent event) {
		swipeRefresh.setEnabled(false);
		updateEmptyState(adapter.getCursor());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LoggedInEvent event) {
		swipeRefresh.setEnabled(true);
		updateEmptyState(adapter.getCursor());
	}


	// Creates the loader for the saved items of this section
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The section id is concatenated into the selection. Only rows whose content_type is 8 or
		// 2 are included, sorted by content_type and then by newest saved_date first.
		return new CursorLoader(getActivity(), SQLiteContentProvider.xrefContentUri, FeatureProjection.OFFER_PROJECTION_FULL,
				"section_id=" + section.getSectionId() + " AND " +
						"(sections_xref.content_type=8 OR sections_xref.content_type=2)",
				null, "content_type,saved_date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is only logged. It still goes to swapCursor and updateEmptyState, and both
		// treat it as empty.
		if (cursor == null) {
			// Unexpected
			ArrayMap<String, String> params = new ArrayMap<String, String>();
			params.put("view", "FeedFragment");
			params.put("method", "onLoadFinished");
			params.put("value", "cursor");
			params.put("section", section.getType());
			params.put("cursorLoaderUri", ((CursorLoader) loader).getUri().toString());
			AlriRoApplication.getInstance().getAnalytics()
					.logError("Unexpected null value in Saved Fragment", params);
		}

		adapter.swapCursor(cursor);

		// Restored after the first cursor arrives, because before that there are no rows to scroll
		// to.
		if (savedRecyclerState != null) {
			recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
			savedRecyclerState = null;
		}

		updateEmptyState(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases the cursor.
		adapter.swapCursor(null);
	}

	/**
	 * Derives the view state from the row count. For example, 3 rows give size 3,
	 * hasNotificationItems false and hasMyDealsItems true. A null or empty cursor gives size 0,
	 * hasNotificationItems true and hasMyDealsItems false.
	 */
	private void updateEmptyState(Cursor cursor) {
		final int myDealsTabSize = cursor != null ? cursor.getCount() : 0;
		final boolean hasNotificationItems = cursor == null || cursor.getCount() <= 0;
		final boolean hasMyDealsItems = cursor != null && cursor.getCount() > 0;
		// True when the user is NOT signed in, and updateViews uses it to show the sign-in
		// prompt.
		final boolean isSignedOut = !AlriRoApplication.getInstance().getUserManager().isLoggedIn();

		updateViews(hasNotificationItems, hasMyDealsItems, isSignedOut, myDealsTabSize);
	}

	/**
	 * Stops any spinner, then shows either the list or the notification. When signed out it also
	 * shows the sign-in layout, choosing the benefits text by emptiness and showing bottomLine
	 * only when items exist. Finally it reports the count to MyDealsActivity if that is the host.
	 */
	private void updateViews(boolean hasNotificationItems, boolean hasMyDealsItems, boolean isSignedOut, int myDealsTabSize) {
		if(swipeRefresh.isRefreshing()){
			swipeRefresh.setRefreshing(false);
		}

		if (hasNotificationItems) {
			notificationLayout.setVisibility(View.VISIBLE);
		} else {
			notificationLayout.setVisibility(View.GONE);
		}

		if (hasMyDealsItems) {
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.GONE);
		}

		if (isSignedOut) {
			signInLayout.setVisibility(View.VISIBLE);
			if(hasNotificationItems){
				signInBenefitsText.setText(getText(R.string.my_deals_saved_sign_in_benefits));
				bottomLine.setVisibility(View.GONE);
			}else{
				signInBenefitsText.setText(getText(R.string.my_deals_saved_sign_in_benefits_with_saved_items));
				bottomLine.setVisibility(View.VISIBLE);
			}
		} else {
			signInLayout.setVisibility(View.GONE);
			bottomLine.setVisibility(View.GONE);
		}

		if (getActivity() != null && getActivity() instanceof MyDealsActivity) {
			((MyDealsActivity) getActivity()).setSavedCount(myDealsTabSize);
		}
	}

}
