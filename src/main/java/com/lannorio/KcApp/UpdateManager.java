/*
 * Checks a remote XML manifest and then does one of three things: installs a new APK, refreshes
 * changed web files under the wwwroot folder, or continues straight on. checkUpdate moves the work
 * to a background thread. There getVersionCallback compares the server's app and HTML versions
 * with the installed version name and a stored preference, then hands off to downApk or
 * updateHtmlVersion. The HTML path compares per-file MD5 attributes between the server manifest
 * and a local htmlUpdateConfig.xml. It downloads changed files one at a time through downFile and
 * rewrites the local manifest after each file, so a rerun skips files already fetched. A
 * successful run calls the caller's runnable, and every failure path ends in a retry-or-quit
 * dialog.
 */
package com.lannorio.KcApp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.framework.xappframework.Command.ContextHelper;
import com.framework.xappframework.Framework.XApp;
import com.framework.xappframework.Framework.XAppWebView;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateManager {
    /**
     * Used only to set the progress title text and to look up string resources.
     */
    SplashScreen splashScreen;
    /**
     * Supplies the Context for dialogs, shared preferences, package info and the install intent.
     */
    XAppWebView xAppWebView;

    public UpdateManager(XAppWebView _xAppWebView,SplashScreen _splashScreen){
        xAppWebView=_xAppWebView;
        splashScreen=_splashScreen;
    }

    /**
     * Sets the splash title, then runs the blocking HTTP and XML work on a new thread. The given
     * runnable is run on that worker thread, not the main thread, so a caller that touches UI must
     * post the work itself.
     */
    public void checkUpdate(final Runnable runnable){
        splashScreen.setTitle(splashScreen.getString(R.string.CheckUpdate));

        new Thread(new Runnable() {
            @Override
            public void run() {
                getVersionCallback(runnable, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // errorRunnable can be called from any worker thread, so the dialog is
                            // built and shown on the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Falls back to the application context when the web view has
                                    // none.
                                    Context dialogContext = xAppWebView.getContext();
                                    if (dialogContext == null) {
                                        dialogContext = ContextHelper.getApplicationContext();
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder( dialogContext );

                                    builder.setMessage(dialogContext.getString(R.string.UpdateError));

                                    builder.setPositiveButton(dialogContext.getString(R.string.AlertRetry), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retry starts the whole check again on a fresh
                                            // thread, with the same runnable.
                                            checkUpdate(runnable);
                                        }
                                    });

                                    builder.setNegativeButton(dialogContext.getString(R.string.AlertCancel), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancel ends the process, so the app never goes on
                                            // without a successful check.
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                        }
                                    });

                                    AlertDialog dialog = builder.create();
                                    // Back and outside taps are ignored, so one of the two buttons
                                    // must be pressed.
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);

                                    dialog.show();
                                }
                            });
                        }
                        catch (Exception e) {
                            // Only catches failures from posting to the handler; exceptions inside
                            // the posted runnable occur later on the main thread.
                            BuglyLog.e("XAPP", "UpdateManager fial show dialog", e);
                            CrashReport.postCatchedException(e);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the five known child elements of the manifest root, then picks exactly one outcome: an
     * APK update, an HTML update, or okRunnable. Any exception along the way goes to errorRunnable
     * instead.
     */
    private void getVersionCallback(final Runnable okRunnable, final Runnable errorRunnable){
        try {
            Log.d("XApp","--------------------------------------------------:");
            String AndroidVersion="";
            String AndroidDownloadPath="";
            // Unlike the others, this starts as null. If the manifest has no HtmlVersion element,
            // the equals test below is false and the HTML branch is taken.
            String HtmlVersion=null;
            String HtmlUpdateConfigPath="";
            String HtmlDownloadPath="";

            DocumentBuilder documentBuilder= DocumentBuilderFactory.newInstance().newDocumentBuilder();

            Log.d("XApp","UpdateAddressUrl:"+KcConfig.UpdateAddressUrl);
            URL url=new URL( KcConfig.UpdateAddressUrl);
            URLConnection connection=url.openConnection();
            // Ten seconds each for connect and read; a timeout throws into the catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            Document documentFile;
            try (InputStream inputStream=connection.getInputStream()) {
                documentFile= documentBuilder.parse(inputStream);
            }
            Element rootNode=documentFile.getDocumentElement();
            NodeList nodeList = rootNode.getChildNodes();
            for(int i = 0; i < nodeList.getLength(); i++){
                Node node=nodeList.item(i);
                // Whitespace text nodes report the name "#text" and match no case. A repeated
                // element overwrites the earlier value.
                switch (node.getNodeName()){
                    case "AndroidVersion":{
                        AndroidVersion=node.getTextContent();
                        break;
                    }
                    case "AndroidDownloadPath":{
                        AndroidDownloadPath=node.getTextContent();
                        break;
                    }

                    case "HtmlVersion":{
                        HtmlVersion=node.getTextContent();
                        break;
                    }
                    case "HtmlUpdateConfigPath":{
                        HtmlUpdateConfigPath=node.getTextContent();
                        break;
                    }
                    case "HtmlDownloadPath":{
                        HtmlDownloadPath=node.getTextContent();
                        break;
                    }
                }
            }
            Log.d("XApp","out:"+AndroidVersion+" | "+AndroidDownloadPath+" | "+HtmlVersion+" | "+HtmlUpdateConfigPath+" | "+HtmlDownloadPath);

            // getVersion returns an empty string when the package lookup fails.
            String localVersion=getVersion();
            SharedPreferences settings = xAppWebView.getContext().getSharedPreferences("XApp", Context.MODE_PRIVATE);
            // Defaults to "1.0.0" until an HTML update has fully completed once.
            String localHtmlVersion = settings.getString("localHtmlVersion", "1.0.0");
            Log.d("XApp","AppVersion| localVersion:"+localVersion+",serverVersion:"+AndroidVersion);
            Log.d("XApp","HtmlVersion| localHtmlVersion:"+localHtmlVersion+",serverHtmlVersion:"+HtmlVersion);

            // Plain string inequality, not ordering: local "2.1.0" against server "2.0.9" still
            // downloads the APK. The APK check wins over the HTML check, and okRunnable is not
            // called on this path.
            if(!localVersion.equals(AndroidVersion)){
                Log.d("XApp","Update Android Version.....");
                downApk(AndroidDownloadPath,errorRunnable);
            }else if(!localHtmlVersion.equals(HtmlVersion)){
                Log.d("XApp","Update Html Version.....");
                updateHtmlVersion(HtmlUpdateConfigPath,HtmlDownloadPath,HtmlVersion,okRunnable,errorRunnable);
            }else{
                Log.d("XApp","No Update.....");
                okRunnable.run();
            }
        }
        catch (Exception e){
            // Covers network, parse and preference failures alike.
            Log.d("XApp","Update Error....." + e.getMessage());
            e.printStackTrace();
            errorRunnable.run();
        }
    }

    /**
     * Builds the list of files whose path is new or whose MD5 changed, then downloads them in
     * order. After each download the local manifest is updated and saved. Only after the last file
     * is the server HTML version stored and okRunnable run.
     */
    private void updateHtmlVersion(String HtmlUpdateConfigPath,String HtmlDownloadPath,final String serverHtmlVersion, final Runnable okRunnable, final Runnable errorRunnable){
        try {
            XApp.clearLog();
            DocumentBuilder documentBuilder= DocumentBuilderFactory.newInstance().newDocumentBuilder();
            URL url=new URL(HtmlUpdateConfigPath);
            URLConnection connection=url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            Document documentFile;
            try (InputStream inputStream= connection.getInputStream()) {
                documentFile= documentBuilder.parse(inputStream);
            }
            Element rootNode=documentFile.getDocumentElement();
            final NodeList serverFileNodeList = rootNode.getChildNodes();
            Log.d("XApp","serverFileNodeList.....:"+serverFileNodeList.getLength());

            DocumentBuilder localDocumentBuilder= DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The path is plain concatenation, so wwwrootPath must end with a separator. If the
            // file is missing, parse throws and errorRunnable runs.
            final File localConfigFile = new File(XAppWebView.wwwrootPath+"htmlUpdateConfig.xml");
            Log.d("XApp","local htmlUpdateConfig exists:"+localConfigFile.exists());
            final Document localHtmlDoc= localDocumentBuilder.parse(localConfigFile);
            final Element localHtmlRootNode=localHtmlDoc.getDocumentElement();
            final NodeList localFileNodeList = localHtmlRootNode.getChildNodes();
            Log.d("XApp","localFileNodeList.....:"+localFileNodeList.getLength());

            final List<Node> updateFileNode = new ArrayList<>();
            // Example: the server has File "js\app.js" with MD5 "a1" and the local manifest has
            // the same path with "b2", so it is queued. A path absent locally is always queued.
            // Non-File nodes are skipped.
            for(int i = 0; i < serverFileNodeList.getLength(); i++) {
                Node serverFileNode=serverFileNodeList.item(i);
                if("File".equals(serverFileNode.getNodeName())){
                    Node localFileNode=findUpdateNode(localFileNodeList,serverFileNode);
                    if(localFileNode!=null){
                        // A File element without an MD5 attribute makes getNamedItem return null,
                        // and the call throws into the catch.
                        String serverNodeMD5=serverFileNode.getAttributes().getNamedItem("MD5").getTextContent();
                        String localNodeMD5=localFileNode.getAttributes().getNamedItem("MD5").getTextContent();
                        if(!serverNodeMD5.equals(localNodeMD5)){
                            updateFileNode.add(serverFileNode);
                        }
                    }else{
                        updateFileNode.add(serverFileNode);
                    }
                }
            }

            Log.d("XApp","updateCount:"+updateFileNode.size());
            // Nothing to fetch, so okRunnable runs without storing the new HTML version. The next
            // launch repeats this comparison.
            if(updateFileNode.size()==0){
                okRunnable.run();
                return;
            }

            splashScreen.setTitle(splashScreen.getString(R.string.Updateing)+"0/"+updateFileNode.size());

            // Anonymous runnables can only capture effectively final locals, so the moving cursor
            // lives in this holder object.
            final UpdateInfoObject updateInfoObject = new UpdateInfoObject();
            updateInfoObject.downUrl = HtmlDownloadPath;
            updateInfoObject.updateNode = updateFileNode.get(updateInfoObject.updateCount);
            updateInfoObject.saveFileName=updateInfoObject.updateNode.getTextContent();
            // Backslashes become forward slashes so the same name works as a URL suffix and as a
            // file path.
            updateInfoObject.saveFileName=updateInfoObject.saveFileName.replace("\\","/");
            // Runs after each successful download. It copies the server MD5 into the matching
            // local entry, or appends a new File element, and saves the XML before moving on. A
            // failed save stops the run with errorRunnable.
            final Runnable downCallback = new Runnable() {
                @Override
                public void run()
                {
                    Node localUpdateNode = findUpdateNode(localFileNodeList,updateInfoObject.updateNode);
                    if (localUpdateNode != null) {
                        localUpdateNode.getAttributes().getNamedItem("MD5").setTextContent(updateInfoObject.updateNode.getAttributes().getNamedItem("MD5").getTextContent());
                    } else {
                        Element localNode = localHtmlDoc.createElement("File");
                        localNode.setTextContent(updateInfoObject.updateNode.getTextContent());
                        localNode.setAttribute("MD5", updateInfoObject.updateNode.getAttributes().getNamedItem("MD5").getTextContent());
                        localHtmlRootNode.appendChild(localNode);
                    }

                    if (!saveXmlDocument(localHtmlDoc, localConfigFile.getAbsolutePath())) {
                        errorRunnable.run();
                        return;
                    }
                    if (updateInfoObject.updateRunnable != null) {
                        updateInfoObject.updateRunnable.run();
                    }
                }
            };
            updateInfoObject.updateRunnable = new Runnable() {
                @Override
                public void run()
                {
                    updateInfoObject.updateCount += 1;
                    if(updateInfoObject.updateCount >= updateFileNode.size())
                    {
                        SharedPreferences settings = xAppWebView.getContext().getSharedPreferences("XApp", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("localHtmlVersion",serverHtmlVersion);
                        // commit writes synchronously, so the version is stored before okRunnable
                        // runs.
                        editor.commit();

                        splashScreen.setTitle(splashScreen.getString(R.string.Updated));
                        okRunnable.run();
                    }
                    else
                    {
                        updateInfoObject.updateNode = updateFileNode.get(updateInfoObject.updateCount);
                        updateInfoObject.saveFileName=updateInfoObject.updateNode.getTextContent();
                        updateInfoObject.saveFileName=updateInfoObject.saveFileName.replace("\\","/");
                        // Shows the number already done, e.g. "1/3" while the second file
                        // downloads.
                        splashScreen.setTitle(splashScreen.getString(R.string.Updateing)+updateInfoObject.updateCount+"/"+updateFileNode.size());
                        if(downFile(updateInfoObject.downUrl,updateInfoObject.saveFileName) == false)
                        {
                            errorRunnable.run();
                            return;
                        }

                        downCallback.run();
                    }
                }
            };

            // The first file is fetched here, outside updateRunnable, while updateCount is still
            // 0.
            if(downFile(updateInfoObject.downUrl,updateInfoObject.saveFileName) == false)
            {
                errorRunnable.run();
            }
            else{
                downCallback.run();
            }
        }
        catch (Exception e){
            Log.d("XApp","Update Html Version Error....." + e.getMessage());
            e.printStackTrace();
            errorRunnable.run();
        }
    }

    /**
     * Serializes the whole document over the file at the given path. It reports errors and returns
     * false instead of throwing.
     */
    private boolean saveXmlDocument(Document doc, String fileNamePath){
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setParameter("version", "1.0");
            transformer.setParameter("encoding", "GBK");
            transformer.transform(new DOMSource(doc), new StreamResult(new File(fileNamePath)));
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
            return false;
        }
    }

    /**
     * Shows a progress dialog on the main thread and downloads to temp.apk on a new thread. It
     * then launches the package installer on the main thread and ends the process.
     */
    private void downApk(final String apkDownUrl, final Runnable errorRunnable){
        try {
            // Computed before posting so the nested runnables can capture it.
            String saveFileName=Environment.getExternalStorageDirectory()+"/temp.apk";

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run(){
                    // A ProgressDialog must be created on the main thread, which is why this whole
                    // block is posted.
                    final ProgressDialog pBar = new ProgressDialog(xAppWebView.getContext());
                    pBar.setTitle(xAppWebView.getContext().getString(R.string.IosUpdateTitle));
                    pBar.setMessage(xAppWebView.getContext().getString(R.string.IosUpdateContent));
                    pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pBar.setProgress(0);
                    pBar.setMax(100);
                    pBar.setCancelable(false);
                    pBar.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File file=new File(saveFileName);
                                if(!file.getParentFile().exists()) file.getParentFile().mkdirs();
                                // Deleting and recreating the file means a leftover temp.apk from
                                // an earlier run is replaced, not appended to.
                                if(file.exists())file.delete();
                                file.createNewFile();

                                URL url=new URL(apkDownUrl);
                                HttpURLConnection httpURLConnection=(HttpURLConnection) url.openConnection();
                                httpURLConnection.setConnectTimeout(10000);

                                try (FileOutputStream out=new FileOutputStream(file);
                                     InputStream inputStream=httpURLConnection.getInputStream()) {
                                    int bytesRead=-1;
                                    byte[] buffer=new byte[4096];
                                    double total=0;
                                    int filesize=httpURLConnection.getContentLength();
                                    while((bytesRead=inputStream.read(buffer))!=-1){
                                        out.write(buffer,0,bytesRead);

                                        total+=bytesRead;
                                        // total is a double, so this is not integer division: 4096
                                        // of 8192 bytes gives 0.5 × 100 = 50.
                                        final int p=(int)(total/filesize*100);
                                        // Each progress value is posted back to the main thread,
                                        // because the dialog cannot be touched from this worker
                                        // thread.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run(){
                                                pBar.setProgress(p);
                                            }
                                        });
                                    }
                                    out.flush();
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                                // Runs on this download thread; the shown error dialog posts
                                // itself to the main thread.
                                errorRunnable.run();
                                return;
                            }

                            Log.d("XApp","下载新版本完成..."+ new File(saveFileName).exists());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run(){
                                    Intent intent= new Intent(Intent.ACTION_VIEW);
                                    // From API 24, file URIs cannot be handed to other apps. A
                                    // FileProvider content URI with this authority is used, and
                                    // read permission is granted on the intent.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        System.out.println("7.0以上，正在安装apk...");

                                        Uri apkUri = FileProvider.getUriForFile(xAppWebView.getContext(),"com.lannorio.KcApp.apkfileprovider", new File(saveFileName));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    }
                                    else{
                                        System.out.println("7.0以下，正在安装apk...");
                                        intent.setDataAndType(Uri.fromFile(new File(saveFileName)),"application/vnd.android.package-archive");
                                    }

                                    // Starts the installer, then sleeps one second on the main
                                    // thread and ends the process. An interrupt skips the exit.
                                    xAppWebView.getContext().startActivity(intent);
                                    try {
                                        Thread.sleep(1000);
                                        System.exit(0);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
        }
        catch (Exception e){
            Log.d("XApp","Update Apk Error....." + e.getMessage());
            e.printStackTrace();
            errorRunnable.run();
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * The URL is base plus relative name with nothing in between: "base/" + "js/app.js" gives
     * "base/js/app.js". Any failure returns false instead of throwing.
     */
    private static boolean downFile(String downUrl,String saveFileName){
        String stringUrl=downUrl + saveFileName;
        try{
            String saveFile=XAppWebView.wwwrootPath+ saveFileName;
            Log.d("XApp","downFile:"+stringUrl+",saveFile:"+saveFile);
            File file=new File(saveFile);
            // A name such as "../x.js" is rejected before any file is created or deleted.
            if(!isInsideWwwroot(file)){
                Log.d("XApp","downFile Error.....path outside wwwroot:"+saveFileName);
                return false;
            }
            if(!file.getParentFile().exists()) file.getParentFile().mkdirs();
            // The old file is removed before the download. On failure the file is left empty or
            // partial, but its manifest MD5 is not updated, so the next run queues it again.
            if(file.exists())file.delete();
            file.createNewFile();

            URL url=new URL(stringUrl);
            HttpURLConnection httpURLConnection=(HttpURLConnection) url.openConnection();
            // Eight seconds to connect and fifteen per read; either timeout ends in the catch.
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(15000);

            try (FileOutputStream out=new FileOutputStream(file);
                 InputStream inputStream=httpURLConnection.getInputStream()) {
                int bytesRead=-1;
                byte[] buffer=new byte[4096];
                while((bytesRead=inputStream.read(buffer))!=-1){
                    out.write(buffer,0,bytesRead);
                }
                out.flush();
            }
            return true;
        }
        catch (Exception e){
            Log.d("XApp","downFile Error....." + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling such as
     * "wwwroot2/a" from matching "wwwroot". The root directory itself never passes.
     */
    private static boolean isInsideWwwroot(File file) throws IOException {
        String base = new File(XAppWebView.wwwrootPath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Linear scan returning the first File element whose text equals the server node's text. The
     * comparison uses the raw text, so "a\b" and "a/b" do not match.
     */
    private static Node findUpdateNode(NodeList localNodeList,Node serverNode) {

        for(int i = 0; i < localNodeList.getLength(); i++){
            Node localNode=localNodeList.item(i);
            if("File".equals(localNode.getNodeName())){
                if(localNode.getTextContent().equals(serverNode.getTextContent())){
                    return localNode;
                }
            }
        }
        return null;
    }

    /**
     * Returns the installed versionName, or an empty string on failure, which differs from any
     * non-empty server version.
     */
    public String getVersion(){
        try {
            PackageInfo packageInfo=xAppWebView.getContext().getPackageManager().getPackageInfo(xAppWebView.getContext().getPackageName(),0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace(); }
        return "";
    }

    /**
     * Shared mutable state for the download loop. updateCount is the index of the file in
     * progress, and updateNode and saveFileName describe that file.
     */
    class UpdateInfoObject{
        public String downUrl;
        public Node updateNode;
        public String saveFileName;
        public int updateCount;
        public Runnable updateRunnable=null;
    }
}
