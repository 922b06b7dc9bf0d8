/*
 * Application subclass that, at process start, stores itself in a static field for global access
 * and, on API 14 and later, registers a MemoryBoss as component callbacks. It then configures the
 * shared Universal Image Loader singleton once, with default display options and memory and disk
 * cache settings.
 */
package info.ralvarel.video;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

public class DiamondMediaApp extends Application {

    private static DiamondMediaApp cInstance;
    private static final String TAG = "DiamondMediaApp";
    MemoryBoss mMemoryBoss;
    public DiamondMediaApp() {
        super();
    }
    
    /**
     * Returns null until onCreate has run, because cInstance is set only there.
     */
    public static DiamondMediaApp getInstance() {
        return cInstance;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The guard keeps registerComponentCallbacks off devices below API 14, so mMemoryBoss
        // stays null on those devices.
        if(Build.VERSION.SDK_INT>=14){
            mMemoryBoss = new MemoryBoss();
            
            this.registerComponentCallbacks(mMemoryBoss);
        }
        cInstance = this;
			
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
                .displayer(new FadeInBitmapDisplayer(500))
		.showImageOnLoading(R.drawable.ic_launcher)
		.build();
		
	    // The memory cache holds 30 * 1024 * 1024 = 31,457,280 bytes, and loader threads run at
	    // priority 5 - 2 = 3.
	    ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .defaultDisplayImageOptions(displayImageOptions)
        .threadPoolSize(5)
        .memoryCache(new LruMemoryCache(30 * 1024  * 1024))
        .discCacheFileNameGenerator(new Md5FileNameGenerator())
        .taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        .discCache(new UnlimitedDiscCache(StorageUtils.getCacheDirectory(this, true)))
        .tasksProcessingOrder(QueueProcessingType.FIFO)
        .build();
        
        // This must run before any ImageLoader display call.
        ImageLoader.getInstance().init(imageLoaderConfiguration);

    }
    
}
