// Stand-in for Twitter Kit 1.x's TwitterApiClient. There is no Twitter API server here: getService gives a
// Retrofit 1 style interface whose calls (@GET/@POST path, @Path and @Query values) are kept (getRequests) and
// answered on the main thread from the data a test or run gave for the method and path (setResponse); the JSON
// is read into the type the call's Callback takes. A call with no data fails with a TwitterException.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public class TwitterApiClient {
    private static final Map<String, String> sResponses = new HashMap<>();
    private static final List<Request> sRequests = new ArrayList<>();

    // One call made through a service: "GET" or "POST", the path, its query values and other parts.
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, Object> query;
        public final List<Object> parts;
        public final long userId;

        Request(String method, String path, Map<String, Object> query, List<Object> parts, long userId) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.parts = parts;
            this.userId = userId;
        }
    }

    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    // Test/run data: the JSON a call of method ("GET"/"POST") on path answers with.
    public static synchronized void setResponse(String method, String path, String json) {
        sResponses.put(method + " " + path, json);
    }

    public static synchronized List<Request> getRequests() {
        return new ArrayList<>(sRequests);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                call(method, args != null ? args : new Object[0]);
                return null;
            }
        });
    }

    private void call(Method method, Object[] args) {
        String httpMethod;
        String path;
        if (method.getAnnotation(GET.class) != null) {
            httpMethod = "GET";
            path = method.getAnnotation(GET.class).value();
        } else {
            httpMethod = "POST";
            path = method.getAnnotation(POST.class).value();
        }

        Map<String, Object> query = new LinkedHashMap<>();
        List<Object> parts = new ArrayList<>();
        Callback<Object> callback = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Callback) {
                callback = (Callback<Object>) args[i];
                continue;
            }
            boolean named = false;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Path) {
                    path = path.replace("{" + ((Path) annotation).value() + "}", String.valueOf(args[i]));
                    named = true;
                } else if (annotation instanceof Query) {
                    if (args[i] != null) {
                        query.put(((Query) annotation).value(), args[i]);
                    }
                    named = true;
                }
            }
            if (!named) {
                parts.add(args[i]);
            }
        }

        final String json;
        synchronized (TwitterApiClient.class) {
            sRequests.add(new Request(httpMethod, path, query, parts, session != null ? session.getUserId() : 0));
            json = sResponses.get(httpMethod + " " + path);
        }
        if (callback == null) {
            return;
        }

        Type[] types = method.getGenericParameterTypes();
        final Type dataType = ((ParameterizedType) types[types.length - 1]).getActualTypeArguments()[0];
        final Callback<Object> answer = callback;
        final String failedPath = httpMethod + " " + path;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (json == null) {
                    answer.failure(new TwitterException("404 Not Found: " + failedPath));
                } else {
                    answer.success(new Result<>(new Gson().fromJson(json, dataType), null));
                }
            }
        });
    }
}
