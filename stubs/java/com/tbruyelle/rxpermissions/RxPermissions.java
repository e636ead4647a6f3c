package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import rx.Observable;
import rx.Subscriber;

/**
 * A small stand-in for RxPermissions (RxJava 1, served by no registry), written for this project:
 * only the members the app calls. request(...) emits true at once when every permission is
 * granted; otherwise it asks through a headless fragment of the activity and emits whether all
 * were granted when the user answers.
 */
@SuppressWarnings("deprecation")
public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (isGranted(permissions)) {
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                } else {
                    getFragment().request(permissions, subscriber);
                }
            }
        });
    }

    private boolean isGranted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private PermissionsFragment getFragment() {
        FragmentManager fm = mActivity.getFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
            fm.executePendingTransactions();
        }
        return fragment;
    }

    /**
     * Headless fragment: asks for the permissions (API 23+; below that they are granted at
     * install) and hands the user's answer to the waiting subscriber.
     */
    public static class PermissionsFragment extends Fragment {

        private static final int REQUEST_CODE = 42;
        private Subscriber<? super Boolean> mSubscriber;

        void request(String[] permissions, Subscriber<? super Boolean> subscriber) {
            mSubscriber = subscriber;
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || mSubscriber == null) {
                return;
            }
            // an empty result means the request was cancelled
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            Subscriber<? super Boolean> subscriber = mSubscriber;
            mSubscriber = null;
            subscriber.onNext(granted);
            subscriber.onCompleted();
        }
    }
}
