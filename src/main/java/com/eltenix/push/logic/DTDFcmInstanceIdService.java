/*
 * On a token refresh, takes the token from FirebaseInstanceId and passes it to the PushListener
 * from a_2.a().b(), or to a_2.a().a when that is null. It then hands the token to c_2.a and,
 * wrapped in a data.metrics c_2, to a.a_2.a.
 */
package com.eltenix.push.logic;

import com.eltenix.push.PushListener;
import com.eltenix.push.a.c_2;
import com.eltenix.push.a_2;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DTDFcmInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().d();
        notifyTokenListener(token);
        reportToken(token);
    }

    private void notifyTokenListener(String token) {
        PushListener listener = a_2.a().b();
        if (listener != null) {
            listener.a(token);
        } else {
            a_2.a().a(token);
        }
    }

    private void reportToken(String token) {
        c_2.a(this, token);
        com.eltenix.push.a.a_2.a(this, new com.eltenix.push.data.metrics.c_2(token));
    }
}
