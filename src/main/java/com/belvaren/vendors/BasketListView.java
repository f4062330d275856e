/*
 * Shows the user's basket of orders as a list (or as a grid when b_grid is set) and runs each
 * order's actions from a per-order menu. BasketAdapter reads rows straight from
 * OrderInfo.list_orders, and every refresh goes through asyncAdapterDataUpdate, usually posted
 * through handler from service, player or downloader callbacks. A background thread polls every
 * half second and asks the bound service for cover bitmaps of the visible rows. Replies arrive in
 * response, fill hm_images and post a refresh. The static processed_order holds the order the user
 * picked, and the dialog factories read it, so contextMenu or showTrackInfo must set it before
 * those dialogs are built.
 */
package com.belvaren.vendors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.extended.Constants;
import com.belvaren.extended.__;
import com.belvaren.vendors.downloader.DownloaderService;
import com.belvaren.vendors.player.AudioPlayer;
import com.belvaren.vendors.player.IPlayerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ms.app2.R;

/**
 * One instance receives data-service replies, dialog cancels, scroll changes, player events and
 * remove notifications, so all of them can update the same adapter and shared order state.
 */
public class BasketListView extends LinearLayout implements Constants, DataService.IDataListener,
		DialogInterface.OnCancelListener, AbsListView.OnScrollListener, IPlayerListener,
		RemoveDialogue.IRemoveNotify {

	/**
	 * Created in the constructor. The cover thread also reads it, through getItem, from off the UI
	 * thread.
	 */
	private BasketAdapter adapter;
	/**
	 * Bound to the looper of the thread that builds the view. Callbacks from other threads post
	 * Runnables here so that view and dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set only in grid mode. In list mode the empty state is the adapter's extra row instead.
	 */
	private View grid_empty_view = null;
	/**
	 * Cover cache keyed by the full cover URL. getImageHolder or response adds an entry, and its
	 * bitmap stays null until a successful reply fills it.
	 */
	private HashMap<String, ImageHolder> hm_images = new HashMap<String, ImageHolder>();

	public AbsListView list;
	/**
	 * Path of the package file that install copies into app storage. It is static, so every
	 * instance sees the last copy made.
	 */
	public static String file_path;

	/**
	 * This field is also the stop flag for the cover thread: closeThread sets it to null and the
	 * loop exits at its next check.
	 */
	private Thread thread_for_loading_photos = null;
	/**
	 * Tells the cover thread to rescan the visible rows. Refreshes, idle scroll and updateCovers
	 * set it, and the thread clears it after each scan.
	 */
	private boolean b_changed = false;
	/**
	 * The cover thread scans only while this is idle, so no cover requests go out during a fling.
	 */
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	private boolean b_grid = false;
	/**
	 * Counts retries of the Wi-Fi info request. The purchase menu resets it to 0, and response
	 * compares it with MAX_ATTEMPTS.
	 */
	private int attempts_wifi_info;
	private String url_wifi_info;
	/**
	 * Order picked by the last menu tap or track-info request. It is static and shared by the
	 * menu, the dialog factories and notifyRemoveItem.
	 */
	private static HashMap<String, String> processed_order = null;

	/**
	 * Becomes true only after install has copied the whole package file.
	 */
	public static boolean reader_installation_success;
	/**
	 * Exception text from a failed install, shown by createExceptionDialog.
	 */
	private String exeption_message_dialogue = "";

	/**
	 * State text view of the row that currently shows live download progress.
	 * updateDownloadProgress writes to it directly instead of rebinding the whole list. Refreshes
	 * and row reuse clear it.
	 */
	private TextView current_downloads_item_view = null;

	/**
	 * Latest values from updateProgress, read later on the handler thread by
	 * updateDownloadProgress.
	 */
	private int download_file_size = 0;
	private int download_loaded = 0;
	/**
	 * Message shown by createAlertDialog. It is set just before alertDialog is posted.
	 */
	private String alert_message = "";
	private Intent launchReader;
	/**
	 * Set by checkReaderAvailability and read by launchReader, so the check has to run first.
	 */
	private boolean launchPossible;

	/**
	 * Each dialog Runnable calls removeDialog before showDialog so the Activity drops any cached
	 * dialog and builds it again with the current processed_order and messages.
	 */
	final Runnable alertDialog = new Runnable() {

		public void run() {
			MainScreen.instance.removeDialog(6);
			MainScreen.instance.showDialog(6);
		}
	};

	/**
	 * Posted by response for each retry of the Wi-Fi info request.
	 */
	final Runnable requestWiFiInfo = new Runnable() {

		public void run() {
			sendWiFiInfoRequest();
		}
	};

	final Runnable showCannotPurchaseByWiFiDialog = new Runnable() {

		@Override
		public void run() {
			MainScreen.instance.removeDialog(4);
			MainScreen.instance.showDialog(4);
		}
	};

	final Runnable purchaseByWiFiDialog = new Runnable() {

		@Override
		public void run() {
			MainScreen.instance.removeDialog(5);
			MainScreen.instance.showDialog(5);
		}
	};
	final Runnable progressOff = new Runnable() {

		@Override
		public void run() {
			if (MainScreen.instance != null) {
				MainScreen.instance.hideLoading();
			}
		}
	};
	/**
	 * Rebinds the rows and marks covers for a rescan, because the visible orders may have changed.
	 */
	final Runnable updateUI = new Runnable() {

		@Override
		public void run() {
			asyncAdapterDataUpdate();
			b_changed = true;
		}
	};

	/**
	 * Refreshes only the tracked row's progress text. For example, 512000 loaded of 2048000 gives
	 * 512000 * 100L / 2048000 = 25, shown as "25% ". The 100L makes the product a long, so an int
	 * product cannot overflow on files above about 21 MB.
	 */
	final Runnable updateDownloadProgress = new Runnable() {

		@Override
		public void run() {
			// With no tracked row, a full rebind lets getView pick one again.
			if (current_downloads_item_view == null) {
				asyncAdapterDataUpdate();
			} else {
				// A size or progress below 1 shows the plain loading text instead of a percentage.
				if (download_file_size >= 1 && download_loaded >= 1) {
					long test_progress = (download_loaded * 100L) / download_file_size;

					current_downloads_item_view.setText(getResources().getString(R.string.downloading) + " "
							+ test_progress + "% ");
				} else {
					current_downloads_item_view.setText(getResources().getString(R.string.loading));
				}
			}
		}
	};

	/**
	 * first_visible is the adapter position to scroll to after the adapter is set.
	 */
	public BasketListView(Context context, int first_visible) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		LayoutInflater mInflater = LayoutInflater.from(context);

		// The grid branch uses a separate empty view set on the AbsListView. The list branch uses
		// ExtendedListView with drag-and-drop listeners, and its empty state comes from the
		// adapter's extra row.
		if (b_grid) {
			LinearLayout ll = (LinearLayout) mInflater.inflate(R.layout.list_basket_grid, null);

			ll.setLayoutParams(llp);
			list = (AbsListView) ll.findViewById(R.id.list_grid);
			grid_empty_view = mInflater.inflate(R.layout.empty_list_item, null);
			grid_empty_view.setVisibility(View.VISIBLE);
			addView(grid_empty_view, llp);
			addView(ll);

			TextView tv = (TextView) grid_empty_view.findViewById(R.id.item_name);
			tv.setText(R.string.empty);

			list.setEmptyView(grid_empty_view);
		} else {
			LinearLayout ll = (LinearLayout) mInflater.inflate(R.layout.list_basket, null);

			ll.setLayoutParams(llp);
			addView(ll);
			ExtendedListView ext_list = (ExtendedListView) ll.findViewById(R.id.list_view);

			ext_list.setDropListener(onDrop);
			ext_list.setDragListener(mDragListener);
			list = ext_list;
		}

		// The cache colour hint matches the list background so rows keep that colour while
		// scrolling.
		list.setCacheColorHint(getResources().getColor(R.color.book_list_background));
		setLayoutParams(llp);

		adapter = new BasketAdapter(context);
		list.setAdapter(adapter);

		// The selection is set after setAdapter so that the position exists in the adapter.
		list.setSelection(first_visible);
		list.setOnItemClickListener(onItemClick);

		// Waits up to 100 × 10 ms, about one second, for the service binder. If it is still null
		// after that, this view is not registered for basket updates or for replies tagged
		// "BASKET".
		new Thread() {

			public void run() {
				for (int i = 0; i < 100 && MainScreen.getBinder() == null; i++) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}

				if (MainScreen.getBinder() != null) {
					MainScreen.getBinder().regBasket(BasketListView.this);
					MainScreen.getBinder().regReceiver("BASKET", BasketListView.this);
				}
			};

		}.start();

		// This view becomes the audio player's listener, so player callbacks below refresh the
		// play and pause icons.
		AudioPlayer.setPlayerListener(this);

		scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

		thread_for_loading_photos = new Thread(new Runnable() {

			public void run() {

				// Runs until closeThread sets the field to null. Each pass ends with a 500 ms
				// sleep.
				for (;;) {
					if (thread_for_loading_photos == null) {
						break;
					}

					// The scan runs only when scrolling is idle and something flagged a change,
					// which limits requests to rows that have settled on screen.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && b_changed && list != null) {
						int firstVisibleItem = list.getFirstVisiblePosition();
						int lastVisibleItem = list.getLastVisiblePosition();

						// getItem returns null for positions outside the order list, so such rows
						// are skipped.
						for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {

							@SuppressWarnings("unchecked")
							Map<String, String> item = (Map<String, String>) adapter.getItem(i);

							if (item != null) {

								String type = item.get("BOOK_TYPE");

								// Rows with BOOK_TYPE "9" get no cover request.
								if ("9".equals(type)) {
									continue;
								}

								String id = item.get("BID");

								// The cover URL is built per BID with width 185 and the shared
								// query suffixes. getView builds the same string, so both use the
								// same hm_images key.
								String src = "http://books.example/index?type=cover&idBook=" + id + "&width=185"
										+ __.URL_MCC_MNC + __.URL_PACKAGE;

								ImageHolder ih = getImageHolder(src, id);

								// b_loading stops a second request for a cover while one is
								// pending. response clears it, and so does the catch below when
								// the request call fails.
								if (ih != null && ih.bitmap == null && ih.b_loading == false) {
									ih.b_loading = true;

									try {
										// The view registers again before every request, so
										// replies tagged "BASKET" reach it even if the first
										// registration never happened.
										MainScreen.getBinder().regReceiver("BASKET", BasketListView.this);
										MainScreen.getBinder().requestCachedBitmap("BASKET", ih.src, ih.id);
									} catch (Exception e) {
										ih.b_loading = false;
										HackedLog.e("% books cover %", "Catched: " + e);
									}
								}
							}
						}

						// Cleared after a full pass. Later refreshes, idle scrolls or updateCovers
						// set it again.
						b_changed = false;
					}

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}

				thread_for_loading_photos = null;
			}
		});
		thread_for_loading_photos.start();
		// Set after start so the thread's first idle pass loads covers for the rows shown at
		// first.
		b_changed = true;
	}

	/**
	 * Nulls the field so the loop stops, then waits for the thread to finish, which can take up to
	 * one 500 ms sleep. If the wait is interrupted, the method returns without waiting further.
	 * Calling it from the cover thread itself would make it wait on its own thread forever.
	 */
	public void closeThread() {
		if (thread_for_loading_photos != null) {
			Thread thread = thread_for_loading_photos;
			thread_for_loading_photos = null;

			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Only ordinary rows open the menu. The empty row's holder has type TYPE_EMPTY and is ignored.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HackedLog.d(__.APP_TAG, "onItemClick(AdapterView<?> parent, View view, int position, long id)");
			int type = ((ViewHolder) view.getTag()).type;
			if (type == BasketAdapter.TYPE_ORDINAL) {
				contextMenu(position);
			}
		}
	};

	/**
	 * Stores the order for this adapter position where the dialog factories read it, then rebuilds
	 * and shows dialog 3.
	 */
	protected void contextMenu(int id) {
		processed_order = OrderInfo.get(id);

		HackedLog.d("% test %", " contextMenu: " + processed_order + "  id: " + id);

		if (MainScreen.instance != null) {
			MainScreen.instance.removeDialog(3);
			MainScreen.instance.showDialog(3);
		}

	}

	/**
	 * Returns null when no order is selected. STATUS is parsed as an int, so a missing or
	 * non-numeric value throws. The menu offers actions that fit the order's state.
	 */
	protected Dialog createContextDialogue() {
		HackedLog.d("% test %", " createContextDialogue: " + processed_order);
		if (processed_order == null) {
			return null;
		} else {
			int type = Integer.parseInt(processed_order.get("STATUS"));

			final String M_PURCHASE = getResources().getString(R.string.purchase);
			final String M_DOWNLOAD = getResources().getString(R.string.download);
			final String M_PAUSE = getResources().getString(R.string.pause);
			final String M_RESUME = getResources().getString(R.string.resume);
			final String M_PAUSE_PLAYER = getResources().getString(R.string.basket_pause);
			final String M_DOWNLOAD_AGAIN = getResources().getString(R.string.downloadAgain);
			final String M_CANCEL = getResources().getString(R.string.cancelDownload);
			final String M_INFO = getResources().getString(R.string.information);

			final String M_DELETE = getResources().getString(R.string.delete);

			final String M_READ = getResources().getString(R.string.launchReader);
			// The open entry becomes the player pause label when this order's track is playing and
			// not paused.
			String open_string = M_READ;

			String order_book_id = processed_order.get("BID");

			if (AudioPlayer.isPlaying(order_book_id) && AudioPlayer.paused() == false) {
				open_string = M_PAUSE_PLAYER;
			}

			final String menuLabels[];

			// For example, a downloaded order gets Information, Read (or Pause), Download again
			// and Delete, while a queued order gets only Cancel and Delete.
			switch (type) {
			case ORDER_STATE_AVAILABLE: // new
				menuLabels = new String[] { M_DOWNLOAD, M_DELETE };
				break;
			case ORDER_STATE_SMS_SENT: // sms sent
				String order_info = processed_order.get("ORDER_INFO");

				// Information appears only when ORDER_INFO is present and not empty.
				if (order_info != null && "".equals(order_info) == false) {
					menuLabels = new String[] { M_INFO, M_DELETE };
				} else {
					menuLabels = new String[] { M_DELETE };
				}
				break;
			case ORDER_STATE_POSTPONED: // postponed
				menuLabels = new String[] { M_PURCHASE, M_DELETE };
				break;
			case ORDER_STATE_IN_DOWNLOAD: // downloading
				menuLabels = new String[] { M_PAUSE, M_CANCEL, M_DELETE };
				break;
			case ORDER_STATE_WAIT_DOWNLOAD: // queued
				menuLabels = new String[] { M_CANCEL, M_DELETE };
				break;
			case ORDER_STATE_DOWNLOAD_PAUSED: // paused
				menuLabels = new String[] { M_RESUME, M_CANCEL, M_DELETE };
				break;
			case ORDER_STATE_DOWNLOADED: // loaded
				menuLabels = new String[] { M_INFO, open_string, M_DOWNLOAD_AGAIN, M_DELETE };
				break;
			case ORDER_STATE_ADDED:
				menuLabels = new String[] { open_string, M_DELETE };
				break;
			case ORDER_STATE_DOWNLOAD_BREAK: // interrupted
				menuLabels = new String[] { M_DOWNLOAD, M_DELETE };
				break;
			default:
				menuLabels = new String[] { M_DELETE };
			}

			Context cnt = getContext();

			AlertDialog.Builder builder = new AlertDialog.Builder(cnt).setItems(menuLabels,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Branches compare label text, not the index, because each state
							// builds a different array. If two labels had the same text, the first
							// matching branch would handle the tap.
							if (menuLabels[which].equals(M_PURCHASE)) {
								// Without a SIM card the purchase goes through the Wi-Fi info
								// request, with a fresh retry counter and the loading indicator
								// on. Otherwise dialog 8 is shown.
								if (__.no_simcard) {
									attempts_wifi_info = 0;
									url_wifi_info = "http://books.example/index?type=sms&idUser=" + __.userID
											+ "&idBook=" + processed_order.get("BID") + __.URL_MCC_MNC
											+ __.URL_PACKAGE;

									if (MainScreen.instance != null) {
										MainScreen.instance.showLoading();
									}

									sendWiFiInfoRequest();

								} else {
									MainScreen.instance.removeDialog(8);
									MainScreen.instance.showDialog(8);
								}
							} else if (menuLabels[which].equals(M_RESUME)) {
								// Resume hands the whole order map back to the downloader.
								DownloaderService.getInstance(MainScreen.instance).addOrderDownloadAgain(
										processed_order);
							} else if (menuLabels[which].equals(M_DOWNLOAD_AGAIN)) {

								MainScreen.instance.removeDialog(17);
								MainScreen.instance.showDialog(17);

							} else if (menuLabels[which].equals(M_DOWNLOAD)) {
								downloadItem();
							}

							else if (menuLabels[which].equals(M_PAUSE)) {
								if (DownloaderService.instance != null) {
									DownloaderService.instance.setOrderDownloadPause(processed_order);
								}
							} else if (menuLabels[which].equals(M_CANCEL)) {
								// Cancel runs off the UI thread. It drops the download, makes the
								// order available again with progress 0, saves it, and then posts
								// the list refresh back to the UI thread.
								new Thread() {
									public void run() {
										if (DownloaderService.instance != null) {
											DownloaderService.instance.removeOrder(processed_order.get("BID"));
										}

										OrderInfo.setState(processed_order, ORDER_STATE_AVAILABLE, getContext());
										processed_order.put("PROGRESS", "0");
										OrderInfo.saveOrder(processed_order, getContext());

										handler.post(new Runnable() {
											public void run() {
												asyncAdapterDataUpdate();
											}

										});
									};
								}.start();
							}

							else if (menuLabels[which].equals(M_INFO)) {
								MainScreen.instance.removeDialog(16);
								MainScreen.instance.showDialog(16);
							} else if (menuLabels[which].equals(M_PAUSE_PLAYER)) {
								AudioPlayer.pauseTrack();
							} else if (menuLabels[which].equals(M_READ)) {

								// Audio orders, BOOK_TYPE "3", play in the built-in player. Other
								// orders open in the reader, or the reader package is installed
								// first.
								String book_type = processed_order.get("BOOK_TYPE");
								// 0 - обычная
								// 3 - аудио
								// 9 - flash
								if (book_type != null && "3".equals(book_type)) {
									AudioPlayer.playTrack(processed_order.get("BID"));
								} else {
									// This check also sets launchPossible, which launchReader
									// needs for files that are not PDFs.
									if (checkReaderAvailability()) {
										launchReader();
									} else {
										install();
									}
								}
							} else if (menuLabels[which].equals(M_DELETE)) {
								MainScreen.instance.removeDialog(15);
								MainScreen.instance.showDialog(15);
							}

							// After any choice, the cached menu dialog is dropped so the next tap
							// builds it again.
							if (MainScreen.instance != null) {
								MainScreen.instance.removeDialog(3);
							}
						}
					});

			return builder.create();
		}
	}

	/**
	 * Downloads need mounted external storage. The order is marked queued with progress 0 and
	 * shown before it is handed to the downloader. Without storage, dialog 9 is shown instead.
	 */
	protected void downloadItem() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			processed_order.put("PROGRESS", "0");
			OrderInfo.setState(processed_order, ORDER_STATE_WAIT_DOWNLOAD, getContext());

			// The refresh comes before the hand-off. If the downloader instance is null, the order
			// stays queued without being handed over.
			asyncAdapterDataUpdate();

			if (DownloaderService.instance != null) {
				DownloaderService.instance.addOrderDownload(processed_order);
			}
		} else {
			MainScreen.instance.removeDialog(9);
			MainScreen.instance.showDialog(9);
		}
	}

	/**
	 * Confirmation sends REQUEST_PURCHASE under "BASKET". Its reply comes back to response with
	 * that type.
	 */
	protected Dialog createPurchaseConfirmationDialog() {
		// The confirmation text includes the order's PRICE.
		return new AlertDialog.Builder(getContext()).setMessage(
				getResources().getText(R.string.purchaseConfirmation1) + " " + processed_order.get("PRICE") + " "
						+ getResources().getText(R.string.purchaseConfirmation2)).setPositiveButton(
				getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (MainScreen.instance != null) {
							MainScreen.instance.showLoading();
						}
						MainScreen.getBinder().request(REQUEST_PURCHASE, "BASKET", processed_order);
					}
				}).setNegativeButton(getResources().getText(R.string.no), null).create();
	}

	protected Dialog createSdCardUnavailableDialog() {
		return new AlertDialog.Builder(getContext()).setMessage(
				getResources().getText(R.string.sd_card_unavailable)).setNeutralButton(
				getResources().getText(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
	}

	/**
	 * Scans installed applications for the reader package prefix. Any exception during the scan
	 * leaves the result false. The result is also stored in launchPossible for launchReader.
	 */
	public boolean checkReaderAvailability() {
		PackageManager pm = getContext().getPackageManager();

		launchPossible = false;
		try {
			List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (int j = 0; j < list.size(); j++) {
				ApplicationInfo ai = list.get(j);

				if (ai.packageName.startsWith("com.app.fbreader")) {
					launchPossible = true;
					break;
				}
			}

		} catch (Exception e) {
			HackedLog.e("% BookStore3 %", "Can't obtain info about installed applications", e);
		}

		return launchPossible;
	}

	/**
	 * Does nothing without FILE_PATH. PDFs go to any activity that handles application/pdf. Other
	 * files open in the reader only when launchPossible is set and the book type is "0". A
	 * successful launch finishes MainScreen.
	 */
	public void launchReader() {
		String file_path = processed_order.get("FILE_PATH");

		if (file_path != null) {
			if (file_path.toLowerCase().endsWith(".pdf")) {
				boolean b_error = false;
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					File targetFile = new File(file_path);
					Uri targetUri = Uri.fromFile(targetFile);

					intent.setDataAndType(targetUri, "application/pdf");

					List<ResolveInfo> intents = getContext().getPackageManager().queryIntentActivities(intent,
							PackageManager.MATCH_DEFAULT_ONLY);
					// Resolving first means a missing PDF viewer shows the cannot-open message
					// instead of starting an activity that has no handler.
					if (intents == null || intents.size() == 0) {
						b_error = true;
					} else {
						getContext().startActivity(intent);

						if (MainScreen.instance != null) {
							MainScreen.instance.finish();
						}
					}
				} catch (Exception e) {
					b_error = true;
				}

				if (b_error) {
					MainScreen.instance.showAlertMessage(getResources().getString(R.string.cant_open_file));
				}

			} else if (launchPossible) {
				// Book types other than "0" fall through and nothing is launched.
				String book_type = MainScreen.getBookType(file_path);

				if ("0".equals(book_type)) {
					launchReader = new Intent();
					launchReader.setClassName("com.app.fbreader", "org.geometerplus.android.fbreader.FBReader");
					launchReader.setAction("android.fbreader.action.VIEW");
					launchReader.putExtra("BookPath", file_path);
					// NEW_TASK lets the reader start from this view's context as its own task.
					launchReader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(launchReader);

					if (MainScreen.instance != null) {
						MainScreen.instance.finish();
					}
				}
			}
		}
	}

	/**
	 * Copies the bundled raw package into app storage as fbr.apk and hands it to the package
	 * installer with request code LAUNCH_READER. On an IOException, dialog 7 shows the exception
	 * text.
	 */
	private void install() {
		// Reset first so any failure leaves it false.
		reader_installation_success = false;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);

		InputStream in = null;
		FileOutputStream out = null;
		String exception_message = "";

		Uri data = null;

		try {
			in = getResources().openRawResource(R.raw.fbr);

			File f = getContext().getFileStreamPath("fbr.apk");
			file_path = f.getPath();

			// Any old copy is deleted before writing. The file is opened world-readable so the
			// separate package installer can read it from app-private storage.
			f.delete();
			out = getContext().openFileOutput("fbr.apk", Context.MODE_WORLD_READABLE);
			f.deleteOnExit();

			byte buf[] = new byte[20480];
			int was_read;

			// read returns -1 at end of stream, which ends the loop. A read of 0 bytes writes
			// nothing.
			while ((was_read = in.read(buf, 0, buf.length)) >= 0) {
				out.write(buf, 0, was_read);
				out.flush();
			}

			// data is set only after the full copy, so a null data below means the copy failed.
			data = Uri.fromFile(f);
			reader_installation_success = true;
		} catch (IOException e) {
			exception_message = e.toString();
			e.printStackTrace();
		} finally {

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (data != null) {
			intent.setDataAndType(data, "application/vnd.android.package-archive");
			((Activity) getContext()).startActivityForResult(intent, LAUNCH_READER);
		} else {
			exeption_message_dialogue = exception_message;
			MainScreen.instance.removeDialog(7);
			MainScreen.instance.showDialog(7);
		}
	}

	/**
	 * The close button only dismisses, which AlertDialog buttons do by default.
	 */
	public Dialog createExceptionDialog() {
		return new AlertDialog.Builder(getContext()).setMessage("Exception!\n" + exeption_message_dialogue)
				.setNeutralButton(getResources().getText(R.string.close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
	}

	/**
	 * Yes reruns downloadItem for processed_order, which resets its progress and queues it again.
	 */
	public Dialog createDownloadAgainDialog() {
		return new AlertDialog.Builder(getContext()).setMessage(R.string.download_again_ask).setPositiveButton(
				getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						downloadItem();
					}
				}).setNegativeButton(getResources().getText(R.string.no), null).create();
	}

	/**
	 * The reply comes back to response as REQUEST_WIFI_INFO and either opens a purchase dialog or
	 * leads to a retry.
	 */
	private void sendWiFiInfoRequest() {
		MainScreen.getBinder().request(REQUEST_WIFI_INFO, "BASKET", url_wifi_info);
	}

	/**
	 * Cache entry for one cover: the bitmap once loaded, the URL and book id used for the request,
	 * and whether a request is pending.
	 */
	private class ImageHolder {
		Bitmap bitmap;
		String src;
		String id;
		boolean b_loading;
	}

	/**
	 * Serves rows from OrderInfo.list_orders. TYPE_EMPTY marks the placeholder row and
	 * TYPE_ORDINAL marks a real order.
	 */
	private class BasketAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private static final int TYPE_EMPTY = 1;
		private static final int TYPE_ORDINAL = 2;

		public BasketAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * List mode adds one placeholder row when there are no orders. For example, 0 orders gives
		 * 1, 3 orders give 3, and a grid with 0 orders gives 0, so the grid's own empty view
		 * shows.
		 */
		public int getCount() {
			int size = OrderInfo.list_orders.size();
			return size + ((OrderInfo.list_orders.size() <= 0 && b_grid == false) ? 1 : 0);
		}

		/**
		 * Returns null for any position outside the orders, including the placeholder row.
		 */
		public Object getItem(int position) {
			if (OrderInfo.list_orders != null && position >= 0 && position < OrderInfo.list_orders.size()) {
				return OrderInfo.list_orders.get(position);
			}

			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The cell type depends on whether the whole order list is empty, not on the position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			int cell_type = TYPE_ORDINAL;

			if (OrderInfo.list_orders.size() == 0 && b_grid == false) {
				cell_type = TYPE_EMPTY;
			}

			switch (cell_type) {
			case TYPE_EMPTY:
				// The placeholder row is always inflated fresh and tagged TYPE_EMPTY, so it is
				// never reused as an order row.
				convertView = inflater.inflate(R.layout.empty_list_item, null);
				holder = new ViewHolder();

				holder.title = (TextView) convertView.findViewById(R.id.item_name);
				holder.title.setText(getResources().getText(R.string.empty));
				convertView.setTag(holder);
				holder.type = TYPE_EMPTY;
				holder.position = position;
				break;

			case TYPE_ORDINAL:

				Map<String, String> current_item = OrderInfo.list_orders.get(position);

				final String authors = current_item.get("AUTHORS");
				boolean authors_exists = (authors == null || authors.equals("")) ? false : true;

				// A recycled view is reused only if its holder is an ordinary row, because
				// placeholder views lack the order fields.
				if (convertView == null || ((ViewHolder) convertView.getTag()).type != TYPE_ORDINAL) {
					convertView = inflater.inflate(b_grid ? R.layout.basket_grid_item : R.layout.basket_list_item,
							null);
					holder = new ViewHolder();
					convertView.setTag(holder);

					holder.title = (TextView) convertView.findViewById(R.id.book_title);
					holder.authors = (TextView) convertView.findViewById(R.id.book_authors);
					holder.book_cover = (ImageView) convertView.findViewById(R.id.book_cover);
					holder.book_audio = (ImageView) convertView.findViewById(R.id.book_audio);
					holder.state = (TextView) convertView.findViewById(R.id.progressState);
					holder.type = TYPE_ORDINAL;
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.position = position;
				// A row rebound to another order no longer shows the download's progress.
				if (current_downloads_item_view == holder.state) {
					current_downloads_item_view = null;
				}

				// Visibility is set both ways because a recycled row may have shown or hidden
				// authors for its previous order.
				if (authors_exists == false) {
					holder.authors.setVisibility(View.GONE);
				}

				holder.title.setText(current_item.get("NAME"));

				if (authors_exists) {
					holder.authors.setVisibility(View.VISIBLE);
					holder.authors.setText(authors);
				}

				// The grid shows the cached cover or the placeholder drawable. The cover thread,
				// not this method, requests missing covers.
				if (b_grid) {
					String id = current_item.get("BID");
					String src = "http://books.example/index?type=cover&idBook=" + id + "&width=185"
							+ __.URL_MCC_MNC + __.URL_PACKAGE;

					ImageHolder ih = getImageHolder(src, id);

					if (holder.book_cover != null) {
						if (ih != null && ih.bitmap != null) {
							holder.book_cover.setImageBitmap(ih.bitmap);
						} else {
							holder.book_cover.setImageDrawable(getResources().getDrawable(R.drawable.book));
						}
					}

				} else {
					if (holder.book_cover != null) {

						int book_stat = Integer.parseInt(current_item.get("STATUS"));

						// 0 - обычная
						// 3 - аудио
						// 9 - flash
						String book_type = current_item.get("BOOK_TYPE");

						// Loaded or added audio books (type "3") show a play or pause button
						// that tracks the player. All other rows show the download icon.
						if ((book_stat == ORDER_STATE_DOWNLOADED || book_stat == ORDER_STATE_ADDED)
								&& "3".equals(book_type)) {

							if (AudioPlayer.isPlaying(current_item.get("BID")) && AudioPlayer.paused() == false) {
								holder.book_cover.setImageResource(R.drawable.b_pause);
							} else {
								holder.book_cover.setImageResource(R.drawable.b_play);
							}

							holder.book_cover.setOnClickListener(onClickPlaybutton);
						} else {
							holder.book_cover.setImageResource(R.drawable.b_download);
							// A row rebound from a loaded audio order no longer plays on a tap.
							holder.book_cover.setOnClickListener(null);
							holder.book_cover.setClickable(false);
						}
					}
				}

				if (holder.book_audio != null) {
					String book_type = current_item.get("BOOK_TYPE");

					if ("3".equals(book_type)) {
						holder.book_audio.setVisibility(View.VISIBLE);
					} else {
						holder.book_audio.setVisibility(View.GONE);
					}
				}

				// Made visible again first because added orders hide it and the row may be reused.
				holder.state.setVisibility(View.VISIBLE);

				switch (Integer.parseInt(current_item.get("STATUS"))) {

				case ORDER_STATE_IN_DOWNLOAD:
					int file_size = 0;
					int loaded = 0;

					String order_file_size = current_item.get("SIZE");
					String order_progress = current_item.get("PROGRESS");

					if (order_file_size != null) {
						file_size = Integer.parseInt(order_file_size);
					}
					if (order_progress != null) {
						loaded = Integer.parseInt(order_progress);
					}

					// Only a row with real progress becomes the tracked view, and the last such
					// row bound wins. For example, SIZE 1000 and PROGRESS 250 give 25%.
					if (file_size >= 1 && loaded >= 1) {
						current_downloads_item_view = holder.state;

						long test_progress = (loaded * 100L) / file_size;

						// A negative result is only logged, and the text is still shown.
						if (test_progress < 0L) {
							HackedLog.i("### PROGRESS ###", "size:" + current_item.get("SIZE") + ", current:"
									+ current_item.get("PROGRESS") + ", calculated:" + loaded);
						}
						holder.state.setText(getResources().getString(R.string.downloading) + " " + test_progress
								+ "% ");
					} else {
						holder.state.setText(getResources().getString(R.string.loading));
					}

					break;
				case ORDER_STATE_ADDED:
					holder.state.setVisibility(GONE);
					break;

				case ORDER_STATE_DOWNLOADED:
					holder.state.setText(getResources().getString(R.string.loaded));
					break;

				case ORDER_STATE_AVAILABLE:
					holder.state.setText(getResources().getString(R.string.orderAvailable));
					break;

				case ORDER_STATE_SMS_SENT:
					holder.state.setText(getResources().getString(R.string.orderSMSWasSent));
					break;

				case ORDER_STATE_POSTPONED:
					holder.state.setText(getResources().getString(R.string.orderPostponed));
					break;

				case ORDER_STATE_DOWNLOAD_PAUSED:
					holder.state.setText(getResources().getString(R.string.orderPaused));
					break;
				case ORDER_STATE_DOWNLOAD_BREAK:
					holder.state.setText(getResources().getString(R.string.orderInterrupt));
					break;
				case ORDER_STATE_WAIT_DOWNLOAD:
					holder.state.setText(getResources().getString(R.string.loading));
					break;
				}
				break;
			default:
				break;
			}

			return convertView;
		}

	}

	/**
	 * Returns null for a null or empty src. Otherwise it returns the cached holder or registers a
	 * new one with no bitmap and no pending load.
	 */
	public ImageHolder getImageHolder(String src, String id) {
		ImageHolder ih = null;

		if (src != null && src.length() > 0) {
			if (hm_images.containsKey(src)) {
				ih = hm_images.get(src);
			}

			if (ih == null) {
				ih = new ImageHolder();
				ih.src = src;
				ih.id = id;
				hm_images.put(src, ih);
				ih.bitmap = null;
				ih.b_loading = false;
			}
		}

		return ih;
	}

	/**
	 * Closing clears the shared flag so a later network failure can show this alert again.
	 */
	public Dialog createAlertDialog() {
		return new android.app.AlertDialog.Builder(getContext()).setMessage(alert_message).setNeutralButton(
				getResources().getText(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						__.net_unavailable_msg_showed = false;
					}
				}).create();
	}

	/**
	 * The remove dialog gets processed_order and the listener to notify once the user chooses.
	 */
	public Dialog createRemoveDialog(RemoveDialogue.IRemoveNotify listener) {
		RemoveDialogue r_dialogue = new RemoveDialogue(getContext());

		r_dialogue.setListener(listener);
		r_dialogue.setItem(processed_order);

		return r_dialogue;
	}

	public Dialog createInfoDialog() {
		InfoDialogue dialogue = new InfoDialogue(getContext());

		dialogue.setItem(processed_order);

		return dialogue;
	}

	/**
	 * Routes service replies by request type. REQUEST_BITMAP and REQUEST_BITMAP_CACHED carry cover
	 * bitmaps keyed by their URL. REQUEST_PURCHASE and REQUEST_RESTORE_ORDERS are purchase replies.
	 * REQUEST_WIFI_INFO is the Wi-Fi purchase info reply. Any other type only refreshes the list.
	 */
	public void response(DataService.RequestInfo response) {
		if (response != null) {

			switch (response.type) {
			case REQUEST_BITMAP:
			case REQUEST_BITMAP_CACHED:

				// On HTTP_OK the bitmap is stored under its URL. A holder is created if none
				// exists, and that new holder has no src or id. A refresh is then posted.
				if (response.code == HttpURLConnection.HTTP_OK) {
					HackedLog.i("% basket %", "HTTP_OK");
					String src = (String) response.data_in;

					if (src != null) {
						ImageHolder ih = null;
						if (hm_images.containsKey(src)) {
							ih = hm_images.get(src);
						}

						if (ih == null) {
							ih = new ImageHolder();
							hm_images.put(src, ih);
						}

						ih.bitmap = (Bitmap) response.data_out;
						ih.b_loading = false;
						handler.post(updateUI);
					}

					handler.post(updateUI);
				} else {
					// On failure, b_loading is cleared for the URL in data_in, so the next scan
					// can request it again.
					ImageHolder ih = null;
					if (hm_images.containsKey(response.data_in)) {
						ih = hm_images.get(response.data_in);
					}

					if (ih != null) {
						ih.b_loading = false;
					}

					handler.post(updateUI);
					handler.post(updateUI);
				}
				return;
			case REQUEST_PURCHASE:
			case REQUEST_RESTORE_ORDERS:

				// SMS_STATUS_OK and codes not listed fall through to the refresh at the end.
				// FAILED hides progress and shows the network alert only if no alert is already
				// showing. NONE returns with no refresh.
				switch (response.code) {
				case SMS_STATUS_OK:
					handler.post(progressOff);
					break;
				case SMS_STATUS_FAILED:
					handler.post(progressOff);
					if (__.net_unavailable_msg_showed == false) {
						__.net_unavailable_msg_showed = true;
						alert_message = getResources().getString(R.string.netUnavailable);
						handler.post(alertDialog);
					}
					return;
				case SMS_STATUS_NONE:
					return;
				}

				// a purchase or restore that succeeded ends with the list refreshed below
				break;
			case REQUEST_WIFI_INFO:
				// A good reply hides loading and picks a dialog: no data means a Wi-Fi purchase is
				// not possible.
				if (response.code == HttpURLConnection.HTTP_OK) {
					if (MainScreen.instance != null) {
						MainScreen.instance.hideLoading();
					}

					if (response.data_out == null) {
						handler.post(showCannotPurchaseByWiFiDialog);
					} else {
						handler.post(purchaseByWiFiDialog);
					}
				} else {

					// The counter starts at 0, so with MAX_ATTEMPTS equal to N, up to N + 1
					// requests go out before the network alert is shown.
					if (attempts_wifi_info < MAX_ATTEMPTS) {
						attempts_wifi_info++;
						handler.post(requestWiFiInfo);
					} else {
						// сообщение о том, что сервер недоступен

						if (MainScreen.instance != null) {
							MainScreen.instance.hideLoading();
						}

						if (__.net_unavailable_msg_showed == false) {
							__.net_unavailable_msg_showed = true;
							alert_message = getResources().getString(R.string.netUnavailable);
							handler.post(alertDialog);
						}
					}
				}
				break;
			default:
				handler.post(updateUI);
				return;
			}
		}

		// Reached after a purchase or restore reply that did not return early, after the Wi-Fi
		// branch, and for a null response.
		handler.post(updateUI);
	}

	public Dialog createCannotPurchaseByWiFiDialog() {
		return new AlertDialog.Builder(getContext()).setMessage(
				getResources().getText(R.string.wifiPurchaseUnavailable)).setNegativeButton(
				getResources().getText(R.string.close), null).create();
	}

	/**
	 * The message shows the order's PHONE, the shared SMS text and PRICE. Next hands the order to
	 * the downloader service.
	 */
	public Dialog createPurchaseByWiFiDialog() {
		return new AlertDialog.Builder(getContext()).setMessage(
				getResources().getText(R.string.purchaseInformation1) + " " + processed_order.get("PHONE") + ".\n"
						+ getResources().getText(R.string.purchaseInformation2) + "\n\n" + __.sms_text + "\n\n"
						+ getResources().getText(R.string.purchaseInformation3) + " " + processed_order.get("PRICE")
						+ getResources().getText(R.string.purchaseInformation4)).setPositiveButton(
				getResources().getText(R.string.next), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DownloaderService.getInstance(MainScreen.instance).addOrder(processed_order);
					}
				}).setNegativeButton(getResources().getText(R.string.cancel), null).create();
	}

	/**
	 * True once the service binder exists.
	 */
	public boolean alive() {
		return MainScreen.getBinder() != null;
	}

	/**
	 * Clears the tracked progress view before notifyDataSetChanged because the rebind picks it
	 * again. Callers off the UI thread post updateUI instead of calling this directly.
	 */
	private void asyncAdapterDataUpdate() {
		current_downloads_item_view = null;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Cancelling a dialog also hides the loading indicator that purchase requests turn on.
	 */
	public void onCancel(DialogInterface dialog) {

		if (MainScreen.instance != null) {
			MainScreen.instance.hideLoading();
		}
	}

	/**
	 * Returning to idle flags a cover rescan of the rows now visible.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			b_changed = true;
		}
	}

	public void updateCovers() {
		b_changed = true;
	}

	/**
	 * The track list is rebuilt before the posted refresh rebinds the rows.
	 */
	public void updateItems() {
		OrderInfo.updateTracklist();
		handler.post(updateUI);
	}

	/**
	 * Finds the row from the button's parent view, so the button must be a direct child of the
	 * row. A tap on the current track toggles pause and resume, and a tap on any other track
	 * starts it.
	 */
	private View.OnClickListener onClickPlaybutton = new View.OnClickListener() {

		public void onClick(View v) {
			int position = list.getPositionForView((View) v.getParent());

			OrderInfo.updateTracklist();

			String uid = OrderInfo.list_orders.get(position).get("BID");
			AudioPlayer.setPlayerListener(BasketListView.this);

			OrderInfo.updateTracklist();
			if (AudioPlayer.isPlaying(uid)) {
				if (AudioPlayer.paused()) {
					AudioPlayer.resumeTrack();
				} else {
					AudioPlayer.pauseTrack();
				}
			} else {
				AudioPlayer.playTrack(uid);
			}
		}
	};

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	// MUSIC PLAYER
	public void onError() {
		handler.post(updateUI);

		if (MainScreen.instance != null) {
			MainScreen.instance.onError();
		}
	}

	/**
	 * Every player state is handled the same way: refresh the rows and pass the state on.
	 */
	public void onStateChanged(int state) {

		switch (state) {
		default:
			handler.post(updateUI);
			if (MainScreen.instance != null) {
				MainScreen.instance.onStateChanged(state);
			}
			break;
		}
	}

	public void onComplete() {
		handler.post(updateUI);
	}

	/**
	 * Once the player service starts, the track list is rebuilt so the player has tracks to pick
	 * from.
	 */
	public void onServiceStarted() {
		OrderInfo.updateTracklist();
		AudioPlayer.setNextFirstIfEmpty();
	}

	public void onProgressUpdate(int progress, int duration) {
		if (MainScreen.instance != null) {
			MainScreen.instance.onProgressUpdate(progress, duration);
		}
	}

	// download listener

	public void updateProgress(int progress, int total_size) {
		// May be called from the downloader's thread. The values are read later by
		// updateDownloadProgress on the handler thread.
		download_file_size = total_size;
		download_loaded = progress;

		handler.post(updateDownloadProgress);
	}

	private ExtendedListView.DropListener onDrop = new ExtendedListView.DropListener() {

		// getChildAt returns null past the visible children, so only on-screen rows are touched. A
		// child index plus the first visible position gives the adapter position. Moving down
		// shows the lower divider on the target row, and moving up shows the upper one.
		public void onInsert(int from, int to) {

			if (from >= 0 && to >= 0) {
				for (int i = 0; i < list.getCount(); i++) {
					View v = list.getChildAt(i);
					if (v != null) {
						View divider_up = v.findViewById(R.id.insert_divider_up);
						View divider_down = v.findViewById(R.id.insert_divider_down);

						divider_up.setVisibility(View.GONE);
						divider_down.setVisibility(View.GONE);

						if (i + list.getFirstVisiblePosition() == to) {
							if (to >= from) {
								divider_down.setVisibility(View.VISIBLE);
							} else {
								divider_up.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}

		// Moves the order and saves the new order of all items. For example, moving from 1 to 3 in
		// [A, B, C, D] removes B to give [A, C, D], then inserts it at 3 to give [A, C, D, B]. The
		// track list is then rebuilt so the player follows the new order.
		public void onDrop(int from, int to) {
			if (from >= 0 && to >= 0 && from != to) {
				HashMap<String, String> item_from = OrderInfo.list_orders.get(from);
				OrderInfo.list_orders.remove(from);
				OrderInfo.list_orders.add(to, item_from);

				asyncAdapterDataUpdate();

				OrderInfo.saveAllOrders();
				OrderInfo.updateTracklist();
			}
		}
	};

	/**
	 * type decides whether getView can reuse a view, and position is updated on each bind.
	 */
	private static class ViewHolder {

		int position;
		int type;
		LinearLayout top_space;
		TextView title;
		TextView authors;
		ImageView book_cover;
		ImageView book_audio;
		TextView state;
	}

	private ExtendedListView.DragListener mDragListener = new ExtendedListView.DragListener() {

		public void onDrag(int x, int y, ListView listView) {
		}

		public void onStartDrag(View itemView) {
		}

		// Hides every visible insert divider when dragging stops, whether or not a drop happened.
		public void onStopDrag(View itemView) {

			for (int i = 0; i < list.getCount(); i++) {
				View v = list.getChildAt(i);
				if (v != null) {
					View divider_up = v.findViewById(R.id.insert_divider_up);
					View divider_down = v.findViewById(R.id.insert_divider_down);

					divider_down.setVisibility(View.GONE);
					divider_up.setVisibility(View.GONE);

				}
			}
		}
	};

	public static HashMap<String, String> getCurrentProccessItem() {
		return processed_order;
	}

	/**
	 * Acts only when uid is null or matches the selected order's BID. Steps run in this order:
	 * stop its download, remove the order, rebuild the track list, stop the player if it plays
	 * this order, refresh, and optionally delete the file. FILE_PATH is read from the removed map
	 * itself.
	 */
	public void notifyRemoveItem(String uid, boolean b_with_file) {

		if (processed_order != null) {
			String id = processed_order.get("BID");

			HackedLog.d("% test %", "notifyRemoveItem: " + uid + " " + id);
			if (id != null && (uid == null || uid.equals(id))) {
				HackedLog.d("% test %", "notifyRemoveItem: removing ");
				if (DownloaderService.instance != null) {
					DownloaderService.instance.removeOrder(id);
				}

				OrderInfo.remove(processed_order);
				OrderInfo.updateTracklist();

				if (AudioPlayer.isPlaying(id)) {
					AudioPlayer.stopTrack();
				}

				handler.post(updateUI);

				if (b_with_file) {
					String file_path = processed_order.get("FILE_PATH");

					if (file_path != null && file_path.length() > 0) {
						File file = new File(file_path);

						try {
							file.delete();
						} catch (Exception e) {
							HackedLog.e(__.APP_TAG, "Can't remove file: " + e);
						}
					}
				}
			}
		}
	}

	/**
	 * Selects the order for the current track and shows dialog 16 only if the order is found.
	 */
	public void showTrackInfo(String currentTrackUid) {
		processed_order = OrderInfo.get(currentTrackUid);

		if (processed_order != null) {
			MainScreen.instance.removeDialog(16);
			MainScreen.instance.showDialog(16);
		}
	}
}
