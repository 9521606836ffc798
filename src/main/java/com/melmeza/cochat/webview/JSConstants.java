/*
 * Builds JavaScript source strings that the Java side hands to a web page: calls to the page
 * functions setBaseData and changeTab, a body zoom statement, and a script that defines getImages.
 * Arguments are pasted straight into the string text without escaping.
 */
package com.melmeza.cochat.webview;

public class JSConstants {
    public static final String setBaseData = "setBaseData('','')";

    public static String getBaseData(String baseData){
        return "javascript:" + "setBaseData('" + baseData + "')";
    }
    public static String getBaseData1(String baseData,Boolean isImage,String backUrl){
        // For ("x", true, "u") this yields javascript:setBaseData('x',true,'u'); isImage is not
        // quoted, so the page receives a boolean.
        return "javascript:" + "setBaseData('" + baseData + "',"+isImage+",'"+backUrl+"')";
    }
    public static String changeTab(double zoomControls){
        // The double is written in Java's text form and quoted, so 1.5 reaches the page as the
        // string '1.5'.
        return "javascript:" + "changeTab('" + zoomControls + "')";
    }
    public static String getZoomCode(double zoomControls){
        // Unlike the helpers above, this has no javascript: prefix; 1.25 gives
        // document.getElementsByTagName('body')[0].style.zoom=1.25;
        return "document.getElementsByTagName('body')[0].style.zoom="+zoomControls+";";
    }
    /**
     * getImages only keeps img elements that have a data-src attribute, and gives each one a click
     * handler. The handler moves the page to its own URL with cochatImgBrowser=<src> appended,
     * using ? or & depending on whether a query is already present. The function returns the kept
     * src values joined by '@'.
     */
    public static final String CLICKCODE = "function getImages() {var objs = document.getElementsByTagName('img'),images = []; for(var i=0;i<objs.length;i++){   if(!objs[i].getAttribute('data-src')){       continue;  }images.push(objs[i].src);    objs[i].onclick=function(event)      {         var locaold=document.location.href;   if(locaold.indexOf(\"?\")<0){   document.location=locaold+'?'+'cochatImgBrowser='+this.src }else{     document.location=locaold+'&'+'cochatImgBrowser='+this.src  };     }  }return images.join('@');}";

}
