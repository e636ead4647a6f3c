/*
 * Shows the home dashboard: the phone model, two link images (phone to device, device to internet)
 * and shortcuts into the local and server file tabs. An AuthEvent from EventBus reaches
 * refreshStatus on the main thread. When connected, it starts a USB probe whose result enables or
 * disables the USB shortcut. It also asks the device for its internet status over TCP through
 * mSocketHandler; a null TCP reply falls back to an HTTP page parsed with Jsoup. Views and helpers
 * are bound in onActivityCreated, and onDestroy cancels the probe, pending HTTP requests and the
 * EventBus registration.
 */
package com.fenvitor.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.fenvitor.Constant;
import com.fenvitor.R;
import com.fenvitor.activity.DownloadManageActivity;
import com.fenvitor.activity.HelpActivity;
import com.fenvitor.activity.MainActivity;
import com.fenvitor.activity.SettingsActivity;
import com.fenvitor.activity.settings.ConnectToInternetActivity;
import com.fenvitor.activity.settings.TcpConnectToInternetActivity;
import com.fenvitor.event.AuthEvent;
import com.fenvitor.ftp.FTPUtil;
import com.fenvitor.model.ServerFile;
import com.fenvitor.net.MyHttpRequest;
import com.fenvitor.net.MySocketRsp;
import com.fenvitor.net.MySocketUtil;
import com.fenvitor.utils.LogUtil;
import com.fenvitor.utils.SPUtils;
import com.fenvitor.utils.T;
import com.fenvitor.utils.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.util.List;

import rx.Observable;
import rx.Observable.OnSubscribe;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MainFragment extends SimpleFragment implements OnClickListener {
	private final String TAG = "MainFragment";
	/**
	 * Link images that switch between the success and fail drawables; mosaic_to_internet is
	 * changed only asynchronously, by a TCP or HTTP status reply or by a disconnect.
	 */
	private ImageView mobile_to_mosaic;
	private ImageView mosaic_to_internet;
	private TextView tv_server_mosaic;
	private TextView tv_mobile_name;

	private ImageView quick_server_video;
	private ImageView quick_server_photo;
	private ImageView quick_server_music;
	private ImageView quick_server_document;

	/**
	 * A text shortcut rather than an image, so its colour and enabled state alone show whether the
	 * probe found USB storage.
	 */
	private TextView quick_server_usb;

	/**
	 * Both helpers are created at the end of onActivityCreated and must exist before refreshStatus
	 * runs, because it reads the server IP from mSpu and hands mFTPUtil to the FTP root listing.
	 */
	private SPUtils mSpu;
	private FTPUtil mFTPUtil;
	// The USB probe in flight, unsubscribed in onDestroy so that it never reaches a detached fragment.
	private Subscription mUsbProbe;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitlebarTitle(getResources().getString(R.string.app_name));

		// Paired with the unregister call in onDestroy. AuthEvent drives refreshStatus on the main
		// thread.
		EventBus.getDefault().register(this);
		mobile_to_mosaic = getView().findViewById(
				R.id.mobile_to_mosaic);
		mosaic_to_internet = getView().findViewById(
				R.id.mosaic_to_internet);
		// The model name is shown in two views, but only mobile_name gets the click listener that
		// opens the local tab.
		TextView tv_mobile_name1 = getView().findViewById(
				R.id.mobile_name1);
		tv_mobile_name1.setText(Build.MODEL);
		tv_mobile_name = getView().findViewById(R.id.mobile_name);
		tv_mobile_name.setText(Build.MODEL);
		tv_mobile_name.setOnClickListener(this);

		getView().findViewById(R.id.icon_mosaic).setOnClickListener(this);
		getView().findViewById(R.id.icon_internet).setOnClickListener(this);

		tv_server_mosaic = getView().findViewById(
				R.id.quick_server_mosaic);
		tv_server_mosaic.setOnClickListener(this);

		quick_server_usb = getView()
				.findViewById(R.id.quick_server_usb);
		quick_server_video = getView().findViewById(
				R.id.quick_server_video);
		quick_server_photo = getView().findViewById(
				R.id.quick_server_photo);
		quick_server_music = getView().findViewById(
				R.id.quick_server_music);
		quick_server_document = getView().findViewById(
				R.id.quick_server_document);
		quick_server_usb.setOnClickListener(this);
		quick_server_video.setOnClickListener(this);
		quick_server_photo.setOnClickListener(this);
		quick_server_music.setOnClickListener(this);
		quick_server_document.setOnClickListener(this);
		// Stays disabled until refreshStatus confirms that the USB storage exists.
		quick_server_usb.setEnabled(false);

		getView().findViewById(R.id.quick_local_sd).setOnClickListener(this);
		getView().findViewById(R.id.quick_local_video).setOnClickListener(this);
		getView().findViewById(R.id.quick_local_photo).setOnClickListener(this);
		getView().findViewById(R.id.quick_local_music).setOnClickListener(this);
		getView().findViewById(R.id.quick_local_document).setOnClickListener(
				this);

		mSpu = new SPUtils(getActivity());
		mFTPUtil = new FTPUtil();
	}

	/**
	 * Refreshes the dashboard for the device connection state. Only the connected path does
	 * network work: a USB probe on an I/O thread, then an internet status query over TCP.
	 */
	public void refreshStatus(boolean connected) {
		if (connected) {
			mUsbProbe = Observable
					.create(new OnSubscribe<ServerFile>() {
						@Override
						public void call(Subscriber<? super ServerFile> subscriber) {
							try {
								ServerFile serverFile = null;
								// MODE_DEVICE_SMB probes a fixed SMB path and MODE_DEVICE_FTP
								// scans the FTP roots.
								// Any other mode leaves serverFile null, which later maps to false
								// and keeps the USB shortcut disabled.
								if (((MainActivity) getActivity()).mDeviceMode == MainActivity.MODE_DEVICE_SMB) {
									// The SMB probe tests one fixed share path on the saved server
									// IP with the app's authentication; the existence check itself
									// happens later, in map.
									String usbPath = "smb://" + mSpu.getServerIP() + "/Public/sdb1/";
									serverFile = new ServerFile(usbPath, getApp().getAuthentication());
								} else if (((MainActivity) getActivity()).mDeviceMode == MainActivity.MODE_DEVICE_FTP) {
									// A parent ServerFile for "/" backed by mFTPUtil, listed to
									// get the FTP roots.
									ServerFile parent = new ServerFile(null, "/",null,mFTPUtil);
									List<ServerFile> roots = parent.listServerFiles();
									int count = 0;
									// the second non-empty FTP root is taken as the USB storage
									for (ServerFile sf : roots) {
										List<ServerFile> children = sf.listServerFiles();
										if (!children.isEmpty()) {
											count++;
											LogUtil.d(TAG, "当前读取盘符数：" + count);
											// Roots whose listing is empty are skipped and not
											// counted. With roots A (empty), B (non-empty, count
											// 1) and C (non-empty, count 2), C is chosen and its
											// path is stored in the global
											// Constant.SERVER_USBSTORAGE_FTP; with fewer than two
											// non-empty roots, serverFile stays null.
											if (count == 2) {
												serverFile = sf;
												Constant.SERVER_USBSTORAGE_FTP = serverFile.getPath();
												break;
											}
										}
									}
								}
								// Emits exactly one value per probe, either the match or null; the
								// catch path also emits null but does not complete the stream.
								subscriber.onNext(serverFile);
								subscriber.onCompleted();
							} catch (Exception e) {
								e.printStackTrace();
								// A failed probe disables the USB shortcut, as no match does.
								subscriber.onNext(null);
							}
						}
					}).map(new Func1<ServerFile, Boolean>() {
						@Override
						public Boolean call(ServerFile sf) {
							// Runs on the io thread too, since subscribeOn moves the whole
							// upstream there, so the network-backed exists() never blocks the UI.
							// A null file or any exception becomes false, so the subscriber never
							// receives a null Boolean to unbox.
							try {
								if (sf == null) {
									return false;
								} else {
									return sf.exists();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
						}
					}).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Boolean>() {
						@Override
						public void call(Boolean usbPresent) {
							// Runs on the main thread because of observeOn, so touching the view
							// here is allowed.
							if (usbPresent) {
								quick_server_usb.setTextColor(getResources().getColor(R.color.btn_sd_normal));
								quick_server_usb.setEnabled(true);
							} else{
								quick_server_usb.setTextColor(getResources().getColor(R.color.btn_sd_pressed));
								quick_server_usb.setEnabled(false);
							}
						}
					});
		} else {
			// When disconnected, no probe is started and the shortcut is disabled at once.
			quick_server_usb.setTextColor(getResources().getColor(R.color.btn_sd_pressed));
			quick_server_usb.setEnabled(false);
		}

		tv_server_mosaic.setTextColor(getResources().getColor(
				connected ? R.color.white : R.color.gray));

		if (connected) {
			quick_server_video
					.setImageResource(R.mipmap.quick_menu_video_normal);
			quick_server_photo
					.setImageResource(R.mipmap.quick_menu_photo_normal);
			quick_server_music
					.setImageResource(R.mipmap.quick_menu_music_normal);
			quick_server_document
					.setImageResource(R.mipmap.quick_menu_document_normal);
			mobile_to_mosaic.setImageResource(R.mipmap.line_connect_success);
			// Only the phone-to-device line is set here; the device-to-internet line waits for
			// mSocketHandler, or for getStatusByHttp if TCP returns nothing.
			getStatusByTcp();
		} else {

			quick_server_video
					.setImageResource(R.mipmap.quick_menu_video_disable);
			quick_server_photo
					.setImageResource(R.mipmap.quick_menu_photo_disable);
			quick_server_music
					.setImageResource(R.mipmap.quick_menu_music_disable);
			quick_server_document
					.setImageResource(R.mipmap.quick_menu_document_disable);
			mobile_to_mosaic.setImageResource(R.mipmap.line_connect_fail);
			// A disconnect marks both links as failed without any network query.
			mosaic_to_internet.setImageResource(R.mipmap.line_connect_fail);
		}
	}

	/**
	 * Fallback status query used when the TCP reply is null: it fetches a status page from the
	 * device and reads the element with id dmzSet.
	 */
	private void getStatusByHttp() {
		String url = "http://" + mSpu.getServerIP() + "/quick/apcli.asp";
		MyHttpRequest request = new MyHttpRequest(getActivity(), Method.GET,
				url, null, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtil.d("Fragment", "获取服务端桥接状态成功");
						// If the page has no dmzSet element, getElementById returns null and the
						// resulting exception is caught and logged, leaving the link image
						// unchanged.
						Document doc = Jsoup.parse(response);
						try {
							String dmzSet_status = doc
									.getElementById("dmzSet").text().trim();
							// Only the exact trimmed text Connected counts as online; any other
							// text marks the link failed and re-arms the toast.
							if (TextUtils.equals(dmzSet_status, "Connected")) {
								if (isNeedTip) {
									isNeedTip = false;
									T.showShort(getActivity(),
											"Connection complete.");
								}
								mosaic_to_internet
										.setImageResource(R.mipmap.line_connect_success);
							} else {
								isNeedTip = true;
								mosaic_to_internet
										.setImageResource(R.mipmap.line_connect_fail);
							}
						} catch (Exception e) {
							e.printStackTrace();
							LogUtil.e("Fragment", "获取服务端桥接状态失败");
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors are only logged; the link image keeps its previous state.
						LogUtil.e("Fragment", "获取服务端桥接状态失败");
					}
				});
		// The request is tagged with this fragment so that cancelPendingRequests(this) in
		// onDestroy can drop it.
		getApp().addToRequestQueue(request, this);
	}

	private void getStatusByTcp(){
		MySocketUtil.getInternetStatus(getApp(), mSocketHandler);
	}
	/**
	 * Shared by the TCP and HTTP paths: the toast shows once per change to online, and any offline
	 * result re-arms it. It starts true, so the first online result also shows the toast.
	 */
	private boolean isNeedTip = true;
	// a null response means the device has no TCP interface, so fall back to HTTP
	private Handler mSocketHandler = new Handler(new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			MySocketRsp rsp = (MySocketRsp) msg.obj;
			if (rsp != null) {
				// Only a successful reply with command id 0x8301 updates the image. The first data
				// byte, masked to 0 to 255, must equal 1 for online. Any other non-null reply
				// leaves the image alone but still records that TCP works.
				if (rsp.getResultCode() == 0
						&& (rsp.getHead().getCommandId() == 0x8301)) {
					if ((rsp.getData()[0] & 0xff) == 0x01) {
						if(isNeedTip){
							isNeedTip = false;
							T.showShort(getActivity(), "Connection complete.");
						}
						mosaic_to_internet
								.setImageResource(R.mipmap.line_connect_success);
					} else {
						isNeedTip = true;
						mosaic_to_internet
								.setImageResource(R.mipmap.line_connect_fail);
					}
				}
				// This flag also decides, in onClick, which internet setup screen opens.
				getApp().hasTcpInterface = true;
			} else {
				getApp().hasTcpInterface = false;
				getStatusByHttp();
			}
			return false;
		}
	});

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_mosaic:
			// When already authenticated, tapping the device icon does nothing.
			if (!MainActivity.beAuthed) {
				Util.gotoWifiSettings(getActivity());
			}

			break;

		case R.id.icon_internet:
			if (MainActivity.beAuthed) {
				// The setup screen follows the transport that the last status reply proved: TCP if
				// a socket reply arrived, otherwise the HTTP-based screen.
				if(getApp().hasTcpInterface)
					startActivity(new Intent(getActivity(),TcpConnectToInternetActivity.class));
				else
					startActivity(new Intent(getActivity(),
						ConnectToInternetActivity.class));	
			}
			else {
				T.showShort(getApp(), R.string.tip_auth_need);
			}
			break;
		// Local shortcuts never check authentication; each passes a target name, or an empty
		// string for the SD shortcut, to the tab listener.
		case R.id.mobile_name:
			mTabChangeListener.jumpTo(R.id.tab_local, "MOSAIC", false);
			break;
		// No auth check here: the button is enabled only after a successful probe, which itself
		// runs only when connected.
		case R.id.quick_server_usb:
			mTabChangeListener.jumpTo(R.id.tab_server, "", false);
			break;

		case R.id.quick_local_photo:
			mTabChangeListener.jumpTo(R.id.tab_local, "Photos", false);
			break;
		case R.id.quick_local_sd:
			mTabChangeListener.jumpTo(R.id.tab_local, "", false);
			break;
		case R.id.quick_local_video:
			mTabChangeListener.jumpTo(R.id.tab_local, "Videos", false);
			break;
		case R.id.quick_local_music:
			mTabChangeListener.jumpTo(R.id.tab_local, "Music", false);
			break;
		case R.id.quick_local_document:
			mTabChangeListener.jumpTo(R.id.tab_local, "Documents", false);
			break;
		// Server category shortcuts need authentication; without it the user is sent to Wi-Fi
		// settings instead of the server tab.
		case R.id.quick_server_photo:
			if (MainActivity.beAuthed) {
				mTabChangeListener.jumpTo(R.id.tab_server, "Photos", false);
			} else {
				Util.gotoWifiSettings(getActivity());
			}
			break;
		case R.id.quick_server_music:
			if (MainActivity.beAuthed) {
				mTabChangeListener.jumpTo(R.id.tab_server, "Music", false);
			} else {
				Util.gotoWifiSettings(getActivity());
			}
			break;
		case R.id.quick_server_video:
			if (MainActivity.beAuthed) {
				mTabChangeListener.jumpTo(R.id.tab_server, "Videos", false);
			} else {
				Util.gotoWifiSettings(getActivity());
			}
			break;
		case R.id.quick_server_document:
				if (MainActivity.beAuthed) {
					mTabChangeListener.jumpTo(R.id.tab_server, "Documents", false);
				} else {
					Util.gotoWifiSettings(getActivity());
				}
				break;
		case R.id.quick_server_mosaic:
			mTabChangeListener.jumpTo(R.id.tab_server, "MOSAIC", false);
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// The probe is unsubscribed first so that its main-thread callback cannot touch views
		// after destruction; HTTP requests are then cancelled and EventBus delivery is stopped.
		super.onDestroy();
		if (mUsbProbe != null) mUsbProbe.unsubscribe();
		getApp().cancelPendingRequests(this);
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AuthEvent event){
		LogUtil.d(TAG,"AuthEvent---->isConnected:" + event.isConnected());
		refreshStatus(event.isConnected());
	}

	@Override
	protected void initTitlebar() {
		super.initTitlebar();
		// The right title bar icon is made visible here and opens the overflow menu.
		titlebar_ricon.setVisibility(View.VISIBLE);
		titlebar_ricon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
	}

	protected void showMenu() {
		final PopupWindow popupWindow;
        View view = View.inflate(getActivity(), R.layout.pop_menu, null);
        // The menu is a fixed 180 dp wide, converted to pixels for the current screen density, and
        // as tall as its content.
        int width = Util.dp2px(getActivity(),180);
        popupWindow = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        //创建文件夹
        view.findViewById(R.id.menu_create_folder).setVisibility(View.GONE);
        //刷新
		view.findViewById(R.id.menu_refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
        //设置
		view.findViewById(R.id.menu_settings).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
			}
		});
		//帮助
		view.findViewById(R.id.menu_help).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
			}
		});

		//下载管理
		view.findViewById(R.id.menu_download).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent(getActivity(), DownloadManageActivity.class);
                startActivity(intent);
			}
		});

        // Focusable plus outside-touchable, together with a background drawable, lets a tap
        // outside or the back key dismiss the popup.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
        popupWindow.setAnimationStyle(R.style.menu_animation);
        
        //背景变暗
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Dims the whole activity window while the menu is open; the dismiss listener below
        // restores full opacity, so every way of closing the popup undoes the dimming.
        lp.alpha = 0.3f;
        getActivity().getWindow().setAttributes(lp);

        popupWindow.showAsDropDown(titlebar_ricon);

        // Registered after showing, which is safe because dismissal can only happen on a later
        // main-thread event.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //背景恢复
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
	}
}
