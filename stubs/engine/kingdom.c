/* Stands in for the game's native engine, libkingdom.so (C++, not in this repository): it implements the JNI natives of
 * SDLMain, SDLActivity and ChromeCastRD that the Java layer calls. nativeInit blocks until nativeQuit, as the engine's main loop would,
 * and returns 0; every call (nativeInit and nativeQuit included) is handed as text, "name(arg, ...)", to stubs.EngineCalls.record,
 * where tests and the start command read it. The other natives return 0. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t n, cap; } buf;

static void put(buf *b, const char *t) {
	size_t l = strlen(t);
	if (b->n + l + 1 > b->cap) { b->cap = (b->n + l + 1) * 2; b->s = realloc(b->s, b->cap); }
	memcpy(b->s + b->n, t, l + 1);
	b->n += l;
}

static void putstr(JNIEnv *env, buf *b, jstring s, int quoted) {
	if (!s) { put(b, "null"); return; }
	const char *t = (*env)->GetStringUTFChars(env, s, NULL);
	if (quoted) put(b, "\"");
	put(b, t);
	if (quoted) put(b, "\"");
	(*env)->ReleaseStringUTFChars(env, s, t);
}

/* Records name(args); fmt has one letter per argument: i int, j long, f float, z boolean, s String, b byte[], o Object. */
static void rec(JNIEnv *env, const char *name, const char *fmt, ...) {
	buf b = {0};
	char num[64];
	va_list ap;
	va_start(ap, fmt);
	put(&b, name);
	put(&b, "(");
	for (const char *f = fmt; *f; f++) {
		if (f != fmt) put(&b, ", ");
		switch (*f) {
		case 'i': snprintf(num, sizeof num, "%d", va_arg(ap, jint)); put(&b, num); break;
		case 'j': snprintf(num, sizeof num, "%lld", (long long) va_arg(ap, jlong)); put(&b, num); break;
		case 'f': snprintf(num, sizeof num, "%g", va_arg(ap, double)); put(&b, num); break;
		case 'z': put(&b, va_arg(ap, int) ? "true" : "false"); break;
		case 's': putstr(env, &b, va_arg(ap, jstring), 1); break;
		case 'b': {
			jbyteArray a = va_arg(ap, jbyteArray);
			if (a) { snprintf(num, sizeof num, "byte[%d]", (*env)->GetArrayLength(env, a)); put(&b, num); } else put(&b, "null");
			break;
		}
		case 'o': {
			jobject o = va_arg(ap, jobject);
			jmethodID getName = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getName", "()Ljava/lang/String;");
			putstr(env, &b, o ? (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, o), getName) : NULL, 0);
			break;
		}
		}
	}
	va_end(ap);
	put(&b, ")");
	jclass calls = (*env)->FindClass(env, "stubs/EngineCalls");
	if (calls) {
		jmethodID record = (*env)->GetStaticMethodID(env, calls, "record", "(Ljava/lang/String;)V");
		if (record) (*env)->CallStaticVoidMethod(env, calls, record, (*env)->NewStringUTF(env, b.s));
	}
	free(b.s);
}

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t quitted = PTHREAD_COND_INITIALIZER;
static int quit;

#define FN(R, C, N, ...) JNIEXPORT R JNICALL Java_com_elravo_cloudraiders_##C##_##N(JNIEnv *env, jclass cls, ##__VA_ARGS__)

/* The engine's main loop: runs until nativeQuit. */
FN(jint, SDLActivity, nativeInit) {
	rec(env, "nativeInit", "");
	pthread_mutex_lock(&lock);
	while (!quit) pthread_cond_wait(&quitted, &lock);
	quit = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

FN(void, SDLActivity, nativeQuit) {
	rec(env, "nativeQuit", "");
	pthread_mutex_lock(&lock);
	quit = 1;
	pthread_cond_broadcast(&quitted);
	pthread_mutex_unlock(&lock);
}

/* One macro per signature shape, named by its argument letters (see rec). */
#define V_(C, N) FN(void, C, N) { rec(env, #N, ""); }
#define V_b(C, N) FN(void, C, N, jbyteArray p0) { rec(env, #N, "b", p0); }
#define V_i(C, N) FN(void, C, N, jint p0) { rec(env, #N, "i", p0); }
#define V_o(C, N) FN(void, C, N, jobject p0) { rec(env, #N, "o", p0); }
#define V_s(C, N) FN(void, C, N, jstring p0) { rec(env, #N, "s", p0); }
#define V_z(C, N) FN(void, C, N, jboolean p0) { rec(env, #N, "z", p0); }
#define V_bi(C, N) FN(void, C, N, jbyteArray p0, jint p1) { rec(env, #N, "bi", p0, p1); }
#define V_bj(C, N) FN(void, C, N, jbyteArray p0, jlong p1) { rec(env, #N, "bj", p0, p1); }
#define V_ii(C, N) FN(void, C, N, jint p0, jint p1) { rec(env, #N, "ii", p0, p1); }
#define V_is(C, N) FN(void, C, N, jint p0, jstring p1) { rec(env, #N, "is", p0, p1); }
#define V_ji(C, N) FN(void, C, N, jlong p0, jint p1) { rec(env, #N, "ji", p0, p1); }
#define V_si(C, N) FN(void, C, N, jstring p0, jint p1) { rec(env, #N, "si", p0, p1); }
#define V_fff(C, N) FN(void, C, N, jfloat p0, jfloat p1, jfloat p2) { rec(env, #N, "fff", p0, p1, p2); }
#define V_iii(C, N) FN(void, C, N, jint p0, jint p1, jint p2) { rec(env, #N, "iii", p0, p1, p2); }
#define V_isi(C, N) FN(void, C, N, jint p0, jstring p1, jint p2) { rec(env, #N, "isi", p0, p1, p2); }
#define V_iss(C, N) FN(void, C, N, jint p0, jstring p1, jstring p2) { rec(env, #N, "iss", p0, p1, p2); }
#define V_izs(C, N) FN(void, C, N, jint p0, jboolean p1, jstring p2) { rec(env, #N, "izs", p0, p1, p2); }
#define V_sii(C, N) FN(void, C, N, jstring p0, jint p1, jint p2) { rec(env, #N, "sii", p0, p1, p2); }
#define V_oiii(C, N) FN(void, C, N, jobject p0, jint p1, jint p2, jint p3) { rec(env, #N, "oiii", p0, p1, p2, p3); }
#define V_iiii(C, N) FN(void, C, N, jint p0, jint p1, jint p2, jint p3) { rec(env, #N, "iiii", p0, p1, p2, p3); }
#define V_siii(C, N) FN(void, C, N, jstring p0, jint p1, jint p2, jint p3) { rec(env, #N, "siii", p0, p1, p2, p3); }
#define V_ssss(C, N) FN(void, C, N, jstring p0, jstring p1, jstring p2, jstring p3) { rec(env, #N, "ssss", p0, p1, p2, p3); }
#define V_ifffi(C, N) FN(void, C, N, jint p0, jfloat p1, jfloat p2, jfloat p3, jint p4) { rec(env, #N, "ifffi", p0, p1, p2, p3, p4); }
#define V_iiiii(C, N) FN(void, C, N, jint p0, jint p1, jint p2, jint p3, jint p4) { rec(env, #N, "iiiii", p0, p1, p2, p3, p4); }
#define V_issss(C, N) FN(void, C, N, jint p0, jstring p1, jstring p2, jstring p3, jstring p4) { rec(env, #N, "issss", p0, p1, p2, p3, p4); }
#define V_ifffii(C, N) FN(void, C, N, jint p0, jfloat p1, jfloat p2, jfloat p3, jint p4, jint p5) { rec(env, #N, "ifffii", p0, p1, p2, p3, p4, p5); }
#define V_biibiibiiii(C, N) FN(void, C, N, jbyteArray p0, jint p1, jint p2, jbyteArray p3, jint p4, jint p5, jbyteArray p6, jint p7, jint p8, jint p9, jint p10) { rec(env, #N, "biibiibiiii", p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10); }
#define I_(C, N) FN(jint, C, N) { rec(env, #N, ""); return 0; }

V_(SDLMain, mcBonusesAdded) V_(SDLMain, mcRenderRestore) V_(SDLMain, mcRenderSuspend) V_(SDLMain, mcClosedPost)
V_(SDLMain, mcNativeCloseWindow) V_(SDLMain, mcOnNetworkChanged) V_(SDLMain, mcOnTextBackspace) V_(SDLMain, mcPrepareExit)
V_(SDLMain, mcSaveReplacedExit) V_(SDLMain, mcSignedOutGPGS) V_(SDLMain, mcStreamingNotification)
V_(SDLMain, mcWebViewDismissed) V_(SDLMain, onConnectionRestart) V_(SDLMain, onConnectionRetry) V_(SDLMain, onErrorRestart)
V_(SDLMain, runUpdateThread) V_(SDLActivity, nativeRunAudioThread)
V_b(SDLMain, fetchFile)
V_i(SDLMain, startTest) V_i(SDLMain, mcSetFriendCount) V_i(SDLMain, mcTrimMemory) V_i(SDLMain, mcFullPauseEvent)
V_i(SDLMain, mcLoadedDataOrImage) V_i(SDLMain, mcSetAvailableLanguage) V_i(SDLMain, mcSetThousandsDelimeter)
V_i(SDLMain, mcSetFacebookToggleState) V_i(SDLMain, mcSetTwitterToggleState) V_i(SDLMain, mcPauseEvent)
V_i(SDLMain, mcPauseSounds) V_i(SDLMain, FBDidSignIn) V_i(SDLMain, TWDidSignIn) V_i(SDLMain, mcNativeFbLikeClicked)
V_i(SDLMain, mcScreenEvent) V_i(SDLMain, setPlatformSocnet) V_i(SDLMain, onAlertDialogButton)
V_i(ChromeCastRD, mcCastSessionEnded) V_i(SDLActivity, onNativeKeyDown) V_i(SDLActivity, onNativeKeyUp) V_i(SDLActivity, nativeExit)
V_o(SDLMain, RegisterAssetManager) V_o(SDLMain, registerEnv)
V_s(SDLMain, mcSendItemRequest) V_s(SDLMain, mcShareFBFeed) V_s(SDLMain, mcOnTextInput) V_s(SDLMain, mcCampaignEvent)
V_s(SDLMain, mcSetVisitingName) V_s(SDLMain, mcNewIntent) V_s(SDLMain, mcOnNativeJSON) V_s(SDLMain, mcWebViewRedirect)
V_s(SDLMain, setNotificationReward)
V_z(SDLMain, mcOnConnectionChanged)
V_bi(SDLMain, registerDesc)
V_bj(SDLMain, mcStreamingAudioData) V_bj(SDLMain, mcStreamingVideoData)
V_ii(SDLMain, mcSetBonus) V_ii(SDLMain, mcShareCoupon) V_ii(SDLMain, mcOnTextFocus) V_ii(SDLMain, mcResize)
V_ii(SDLMain, mcSetFlags) V_ii(SDLMain, mcSetGUID) V_ii(SDLMain, mcSetLanguage) V_ii(ChromeCastRD, mcCastFrameDone)
V_is(SDLMain, mcOnTextChange)
V_ji(SDLMain, mcGotoFriend) V_ji(SDLMain, mcAttackFriend)
V_si(SDLMain, mcFyberEvent) V_si(SDLMain, FBReauthWithPermissionFinished) V_si(SDLMain, SetCurrentLoggedUser)
V_si(SDLMain, mcWebViewLoaded)
V_fff(SDLActivity, onNativeAccel)
V_iii(SDLMain, mcUpdateCalendar) V_iii(SDLMain, mcSetFriendStatus) V_iii(SDLActivity, onNativeResize)
V_isi(SDLMain, TWOnResponse)
V_iss(SDLMain, mcReportItemRequest)
V_izs(SDLMain, mcFacebookFriendFinderResult) V_izs(SDLMain, mcFacebookShareLinkResult)
V_izs(SDLMain, mcFacebookUploadGamingImageResult) V_izs(SDLMain, mcFacebookUploadGamingVideoResult)
V_sii(SDLMain, mcCancelItemRequest) V_sii(SDLMain, FBMakeRequestFinished)
V_iiii(SDLMain, mcSetUnobscuredRect) V_iiii(SDLMain, mcSetViewRect)
V_oiii(ChromeCastRD, mcCastSessionStarted)
V_siii(SDLMain, mcPayedForItem)
V_ssss(SDLMain, mcGiMagicEvent) V_ssss(SDLMain, mcVideoPlayerEvent) V_ssss(SDLMain, mcStreamingEvent)
V_ssss(SDLMain, mcNearbyEvent) V_ssss(SDLMain, mcFacebookStreamingEvent)
V_ifffi(SDLMain, mcNativeTouch)
V_iiiii(SDLMain, mcNativeBiling)
V_issss(SDLMain, mcDiscoveryEvent)
V_ifffii(SDLActivity, onNativeTouch)
V_biibiibiiii(SDLMain, mcStreamingCameraCaptureDataYuv420)
I_(SDLMain, mcGetBufferHeight) I_(SDLMain, mcGetBufferWidth)
