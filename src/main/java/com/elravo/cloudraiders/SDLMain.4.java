package com.elravo.cloudraiders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.facebook.share.widget.LikeView;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class SDLMain implements Runnable {

    private static ArrayList<NativeFbLike> nativeFbLikes;

    private static ArrayList<NativeText> nativeTexts;
    static class NativeText{
        public int ID;
        int x, y;
        int w, h;
        int visible;
        EditText b1;
    }


    public static ArrayList<EditText> editBoxes;
    public static ArrayList<Boolean> editBoxFree;

    public static String jni_getRef()
    {

        String s = "";

        try
        {
            SharedPreferences pref = SDLActivity.mSingleton.getSharedPreferences("Referrer_settings", Context.MODE_PRIVATE);
            s = pref.getString("referrer", "");
        }catch (Exception e){};
        return s;
    }

    public static String jni_getRef2()
    {

        String s = "";

        try
        {
            s= EventCall.GetRef();
        }catch (Exception e){};
        return s;
    }

    public static String jni_getMacHash()
    {
        String result = "";
        String mac = jni_getMac();

        try
        {
            if (mac.length()>0)
            {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                StringBuilder sb = new StringBuilder(mac);
                byte[] data = new String(md.digest(sb.toString().getBytes())).getBytes();

                for (int i = 0; i < data.length; i++)
                    result += Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch(Exception e){}

        return result;
    }

    public static String jni_getDeviceRegInfo() {

        try{
            TelephonyManager tm = (TelephonyManager) SDLActivity.mSingleton.getSystemService(SDLActivity.mSingleton.TELEPHONY_SERVICE);
            tm.getDeviceId();

        }catch(Exception e){
            e.printStackTrace();
        }

        android.util.DisplayMetrics displaymetrics = new android.util.DisplayMetrics();
        SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        float xdpi = displaymetrics.xdpi;
        float ydpi = displaymetrics.ydpi;


        int screenWidth =SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight =SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();

        java.util.Date now = new java.util.Date();

        return    "BOARD=" +android.os.Build.BOARD + "&" +
                "BRAND=" +android.os.Build.BRAND + "&" +
                "CPU_ABI=" +android.os.Build.CPU_ABI + "&" +

                "DISPLAY=" +screenWidth+"x"+screenHeight+ "&" +
                "FINGERPRINT=" +android.os.Build.FINGERPRINT+ "&" +

                "xdpi=" +xdpi+ "&" +
                "ydpi=" +ydpi+ "&" +
                "referral_id="+EventCall.GetRef() + "&"+
                "referral_timestamp="+now.getTime()+"&"+

                "IMEI=zzz3";
    }

    public static String jni_getDeviceVersion(){
        return android.os.Build.VERSION.RELEASE;
    }
    public static String jni_getDeviceName(){
        return android.os.Build.DEVICE;
    }
    public static String jni_getDeviceProduct(){
        return android.os.Build.PRODUCT;
    }
    public static String jni_getDeviceModel(){
        return android.os.Build.MODEL;
    }
    public static String jni_getDeviceManufacturer(){
        return android.os.Build.MANUFACTURER;
    }
    public static String jni_getCurrentLocaleInfo() {

        String la="";
        try{
            la = Locale.getDefault().getLanguage();
            if (la.equals("zh") ) {
                String add = "-Hans";
                if (Locale.getDefault().getCountry().equals("TW"))add="-Hant";
                la = la + add;
            }

            la+="_"+Locale.getDefault().getCountry();


            IntLog.d("MC_Dev","jni_getCurrentLocaleInfo getlanguage"+la);
        } catch(Exception e){
            la = "";
        }
        return la;

    }


    public static String jni_getCurrentLocale()
    {

        String la="";
        try {
            IntLog.d("MC_dev","Locale: getting locale");

            la = Locale.getDefault().getLanguage();
            IntLog.d("MC_dev","Locale: got locale "+la);

            String splitted[] = la.split("\\_");
            la = splitted[0];
            if (la.equals("zh")) {
                String add = "-Hans";
                if (Locale.getDefault().getCountry().equals("TW"))add="-Hant";
                la=la+add;
            }
            IntLog.d("MC_Dev","jni_getCurrentLocale getlanguage "+la);

        } catch(Exception e){
            return "";
        }
        return la;
    }

    public static String jni_getCountry()
    {
        String country="";
        try {

            IntLog.d("MC_Dev","Got country code"+ Locale.getDefault().getCountry());

            return Locale.getDefault().getCountry();


        } catch(Exception e){}
        return country;
    }

    public static String jni_getLanguageName(){
        String la="";
        try {

            la = Locale.getDefault().getLanguage();

            if (la.equals("zh") ) {
                String add = "-Hans";
                if (Locale.getDefault().getCountry().equals("TW"))add="-Hant";
                la = la + add;
            }

            IntLog.d("MC_Dev","jni_getLanguageName getlanguage "+la);

        } catch (Exception e) {
            return "";
        }
        return la;
    }

    public static int jni_getTimeZoneOffset() {
        try {
            Date date = new Date();
            long offset = getTimeZone().getOffset(date.getTime());
            return (int) offset / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String jni_getReferral(){
        try {
            return EventCall.GetRef();
        } catch (Exception e) {
            return "";
        }
    }
    public static String jni_GetGoogleID() {
        return AccountHelper.GetPrefferedGoogleAccountID(true);
    }

    public static String jni_getEmails() {
        try {
            return AccountHelper.GetEmails();
        } catch (Exception e) {
            return "";
        }
    }

    public static String jni_getPushID(){
        try {
            String apid = ReferralHelper.mCurrentPushToken;
            IntLog.d("REF", "Got APID: " + apid);
            return apid;
        } catch (Exception e) {
            IntLog.d("REF", "Failed to get apid");
            return "";
        }
    }


    private static  NativeText findNativeText(int ID){
        if (nativeTexts==null)return null;

        for (int i = 0; i<nativeTexts.size();i++){
            if (nativeTexts.get(i).ID==ID)return nativeTexts.get(i);
        }
        return null;
    }

    public static int jni_Text_Create(int multiline){

        try {
            if (nativeTexts==null)nativeTexts = new ArrayList<NativeText>();

            NativeText nt = new NativeText();

            for (int i = 0; i < editBoxFree.size(); i++) {
                if (editBoxFree.get(i)) {
                    editBoxFree.set(i, false);
                    nt.ID = i + 1;
                    nt.b1 = editBoxes.get(i);

                    Runnable r = new Runnable() {

                        private int index, multiline;

                        @Override
                        public void run() {

                            try {
                                editBoxes.get(index).setVisibility(View.VISIBLE);
                                editBoxes.get(index).setSingleLine(multiline == 0);
                            } catch (Exception ex) {
                                IntLog.e("STM_dev", "jni_Text_Create: ui " + ex);
                            }
                        }

                        public Runnable setParams(int i, int multiline) {
                            this.index = i;
                            this.multiline = multiline;
                            return this;
                        }
                    }.setParams(i, multiline);

                    SDLActivity.mSingleton.runOnUiThread(r);
                    break;
                }
            }
            nativeTexts.add(nt);
            nt.visible=1;
            return nt.ID;
        }catch (Exception e){
            IntLog.e("STM_dev","jni_Text_Create: "+e);
            return 0;
        }
    }


    public static void jni_Text_Destroy(int ID){

        if (nativeTexts==null)return;

        for (int i = 0; i<nativeTexts.size();i++){
            if (nativeTexts.get(i).ID==ID){

                Runnable r = new Runnable(){

                    private NativeText text;

                    @Override
                    public void run(){

                        try {
                            for (int i = 0; i < editBoxes.size(); i++) {
                                if (editBoxes.get(i) == text.b1) {
                                    if (i < editBoxFree.size()) editBoxFree.set(i, true);
                                }
                            }
                            text.visible=0;
                            text.b1.setVisibility( View.INVISIBLE );
                        }catch (Exception e){
                            IntLog.e("STM_dev","jni_Text_Destroy: ui "+e);
                        }
                    }
                    public Runnable setParams(NativeText text){
                        this.text=text;
                        return this;
                    }
                }.setParams(nativeTexts.get(i));

                SDLActivity.mSingleton.runOnUiThread(r);

                nativeTexts.remove(i);
                break;
            }
        }
    }


    public static void jni_Text_SetText(int ID, String Text){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText myText;
                private String myStr;

                @Override
                public void run(){

                    try {
                        myText.b1.setText(myStr);
                        myText.b1.setSelection(myText.b1.getText().length());
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetText: ui "+e);
                    }
                }
                public Runnable setParams(NativeText myText, String myStr){
                    this.myText=myText;
                    this.myStr=myStr;
                    return this;
                }
            }.setParams(text,Text);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }
    public static void jni_Text_SetPosition(int ID, int x, int y){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int x, y;

                @Override
                public void run(){
                    try {
                        text.x = x;
                        text.y = y;

                        text.b1.setWidth(text.w+1);
                        text.b1.setWidth(text.w);

                        if (x < 0) {
                            text.b1.setVisibility(View.INVISIBLE);
                        } else {
                            if (Build.VERSION.SDK_INT >= 11)
                            {
                                text.b1.setX(x);
                                text.b1.setY(y);
                            }
                            else
                            {
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp.leftMargin = x;
                                lp.topMargin = y;
                                text.b1.setLayoutParams(lp);
                            }
                            text.b1.setVisibility(text.visible == 1 ? View.VISIBLE : View.INVISIBLE);
                        }
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetPosition: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int x, int y){
                    this.text=text;
                    this.x=x;
                    this.y=y;
                    return this;
                }
            }.setParams(text, x, y);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }
    public static void jni_Text_SetSize(int ID, int w, int h){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int width, height;

                @Override
                public void run(){
                    try {
                        text.w = width;
                        text.h = height;
                        text.b1.setWidth(text.w + 1);
                        text.b1.setWidth(text.w);
                        text.b1.setHeight(text.h);
                    } catch (Exception e) {
                        IntLog.e("STM_dev", "jni_Text_SetSize: ui " + e);
                    }
                }
                public Runnable setParams(NativeText text, int width, int height){
                    this.text=text;
                    this.width=width;
                    this.height=height;
                    return this;
                }
            }.setParams(text, w, h);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }


    public static void jni_Text_SetVisible(int ID, int v){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int v;

                @Override
                public void run(){
                    try {
                        text.visible=v;
                        text.b1.setVisibility( v==1 ? View.VISIBLE : View.INVISIBLE );
                        text.b1.setWidth(text.w+1);
                        text.b1.setWidth(text.w);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetVisible: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int v){
                    this.text=text;
                    this.v=v;
                    return this;
                }
            }.setParams(text, v);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }


    public static void jni_Text_SetAlpha(int ID, int a){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int a;

                @Override
                public void run(){
                    try {
                        if (Build.VERSION.SDK_INT >= 11)text.b1.setAlpha(a/255.0f);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetAlpha: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int a){
                    this.text=text;
                    this.a=a;
                    return this;
                }
            }.setParams(text, a);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }


    public static void jni_Text_SetColor(int ID, int c){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int c;

                @Override
                public void run(){
                    try {
                        text.b1.setTextColor(c);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetColor: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int c){
                    this.text=text;
                    this.c=c;
                    return this;
                }
            }.setParams(text, c);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }


    public static void jni_Text_SetShadow(int ID, int r, int dx, int dy, int c){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable run = new Runnable(){

                private NativeText text;
                private int r,dx,dy,c;

                @Override
                public void run(){
                    try {
                        text.b1.setShadowLayer(r>1?r:1, dx, dy, c);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetShadow: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int r, int dx, int dy, int c){
                    this.text=text;
                    this.r=r;
                    this.dx=dx;
                    this.dy=dy;
                    this.c=c;
                    return this;
                }
            }.setParams(text, r, dx, dy, c);
            SDLActivity.mSingleton.runOnUiThread(run);

        }

    }

    public static void jni_Text_SetTextSize(int ID, int s){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int s;

                @Override
                public void run(){
                    try {
                        text.b1.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetTextSize: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int s){
                    this.text=text;
                    this.s=s;
                    return this;
                }
            }.setParams(text, s);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }

    public static void jni_Text_SetAlignmentHorizontal(int ID, int alignType){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int alignType;

                @Override
                public void run(){
                    try {
                        switch (alignType){
                            case 0:
                            case 3:
                            case 5:
                                text.b1.setGravity(Gravity.LEFT);
                                break;
                            case 1:
                            case 4:
                                text.b1.setGravity(Gravity.CENTER);
                                break;
                            case 2:
                            case 6:
                                text.b1.setGravity(Gravity.RIGHT);
                                break;
                        }
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetAlignmentHorizontal: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int alignType){
                    this.text=text;
                    this.alignType=alignType;
                    return this;
                }
            }.setParams(text, alignType);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }


    public static void jni_Text_SetMaxLength(int ID, int max){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int maxLength;
                @Override
                public void run(){

                    try {
                        text.b1.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength)});
                    } catch (Exception e) {
                        IntLog.e("STM_dev", "jni_Text_SetTextSize: ui " + e);
                    }
                }
                public Runnable setParams(NativeText text, int maxLength){
                    this.text=text;
                    this.maxLength=maxLength;
                    return this;
                }
            }.setParams(text,max);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }

    public static void jni_Text_SetInputType(int ID, int type) {
        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int type;
                @Override
                public void run(){

                    try
                    {
                        switch (type)
                        {
                            case 0:
                                break;

                            case 1:
                                text.b1.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;

                            case 2:
                                text.b1.setFilters(new InputFilter[]{new InputFilter()
                                {
                                    private boolean isValid(char ch) {
                                        if (Character.isSpaceChar(ch)) return true;
                                        if ((ch>='a') && (ch<='z')) return true;
                                        if ((ch>='A') && (ch<='Z')) return true;
                                        if ((ch>='0') && (ch<='9')) return true;
                                        if ((ch>='\u00c0') && (ch<='\u00d6')) return true;
                                        if ((ch>='\u00d8') && (ch<='\u00f6')) return true;
                                        if ((ch>='\u00f8') && (ch<='\u00ff')) return true;
                                        if ((ch>='\u0100') && (ch<='\u017f')) return true;
                                        if ((ch>='\u0180') && (ch<='\u024f')) return true;
                                        if ((ch>='\u0400') && (ch<='\u04ff')) return true;
                                        return false;
                                    }

                                    @Override
                                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                                    {
                                        if (source.length() == 0)
                                        {
                                            return null;
                                        }
                                        if (source instanceof SpannableStringBuilder)
                                        {
                                            SpannableStringBuilder sb = (SpannableStringBuilder) source;
                                            for (int i = end - 1; i >= start; i--)
                                            {
                                                char currentChar = source.charAt(i);
                                                if (!isValid(currentChar))
                                                    sb.delete(i, i + 1);
                                            }
                                            return source;
                                        }
                                        else if (source instanceof SpannableString)
                                        {
                                            return null;
                                        }
                                        else
                                        {
                                            StringBuilder sb = new StringBuilder();
                                            for (int i = start; i < end; i++)
                                            {
                                                char currentChar = source.charAt(i);
                                                if (isValid(currentChar))
                                                    sb.append(currentChar);
                                            }
                                            return sb.toString();
                                        }
                                    }
                                }});
                                break;

                        }
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetInputType: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int type){
                    this.text=text;
                    this.type=type;
                    return this;
                }
            }.setParams(text,type);
            SDLActivity.mSingleton.runOnUiThread(r);
        }
    }

    public static void jni_Text_RequestFocus(int ID){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;

                @Override
                public void run(){

                    try {
                        text.b1.requestFocus();
                        ((InputMethodManager)SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(text.b1,InputMethodManager.SHOW_FORCED);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_RequestFocus: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text){
                    this.text=text;
                    return this;
                }
            }.setParams(text);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }

    public static void jni_Text_ReleaseFocus(int ID){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;

                @Override
                public void run(){
                    try {
                        ((InputMethodManager)SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.b1.getWindowToken(), 0);
                        text.b1.clearFocus();
                        text.b1.setWidth(text.w+1);
                        text.b1.setWidth(text.w);
                        SDLActivity.RefixImmersive();
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_ReleaseFocus: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text){
                    this.text=text;
                    return this;
                }
            }.setParams(text);
            SDLActivity.mSingleton.runOnUiThread(r);

        }
    }
    private static NativeFbLike findNativeFbLike(int ID) {
        if (nativeFbLikes==null)return null;

        for (int i = 0; i<nativeFbLikes.size();i++){
            if (nativeFbLikes.get(i).ID==ID)return nativeFbLikes.get(i);
        }
        return null;
    }
    static class NativeFbLike{

        public int ID;
        int x, y;
        int w, h;
        int visible;
        LikeView button;
    }
}
