/*
 * Application subclass that turns on multidex, keeps static handles to itself and its package
 * info, and at startup copies the bundled "lua" asset tree into app-private storage on a
 * background thread. copyAssets walks the asset folders recursively and hands each file to
 * copyAssetFile, which streams it through copyStream. Until onCreate runs, getInstance returns
 * null and getVersionCode returns 0.
 */
package tv.pandora.kmpvr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.pandora.kmpvr.db.DbManager;

public class GlobalApplication extends MultiDexApplication {
    private static Context appContext;
    public static GlobalApplication instance;
    private static PackageInfo packageInfo;

    public static Context getInstance () {
        return instance;
    }

    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        // Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
        // caller owns both.
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    public static boolean copyAssets(AssetManager assetManager,
                                     String path, String outPath) {
        try {
            String assets[] = assetManager.list(path);
            // An empty listing returns false before anything under outPath is deleted or created.
            if (assets.length == 0) {
                return false;
            }
            else {
                if (new File(outPath).exists()) {
                    new File(outPath).delete();
                }
                new File(outPath).mkdirs();
                boolean res = true;
                for (String asset : assets) {
                    // Names containing a dot are copied as files and all others are recursed into
                    // as folders, e.g. "lua/a.lua" versus "lua/sub".
                    if (asset.contains(".")) {
                        // &= still tries every entry after a failure; the result is true only if
                        // all copies succeeded.
                        res &= copyAssetFile(assetManager, path + "/" + asset, outPath + "/" + asset);
                    }
                    else {
                        res &= copyAssets(assetManager, path + "/" + asset, outPath + "/" + asset);
                    }
                }
                return res;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getVersionCode () {
        if (packageInfo == null) {
            return 0;
        }
        else return packageInfo.versionCode;
    }

    private static boolean copyAssetFile(AssetManager assetManager, String path, String outPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(path);
            // Any failure to open, create or write yields false; the finally block closes
            // whichever streams were opened and ignores close errors.
            new File(outPath).createNewFile();
            out = new FileOutputStream(outPath);
            copyStream(in, out);
            out.flush();
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached and before onCreate, so classes in
        // secondary dex files are loadable by then.
        MultiDex.install(this);
    }

    @Override
    public void onCreate () {
        super.onCreate();

        this.appContext = getApplicationContext();

        instance = this;

        try {
            // If this lookup throws, packageInfo stays null and getVersionCode reports 0.
            packageInfo = getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            //do nothing
        }

        new AsyncTask <Void, Void, Boolean> () {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The destination is the "vlc" directory from getDir plus "/.share/lua"; the copy
                // runs off the main thread, so the files may not exist yet when onCreate returns.
                String sharedLibPath = getDir("vlc", MODE_PRIVATE).getAbsolutePath()+"/.share/lua";
                copyAssets(getAssets(), "lua", sharedLibPath);
                return null;
            }
        }.execute();

        DbManager.getInstance(this);
    }
}
