/*
 * Bootstraps the whole app when the process starts, and gives every other class a shared registry
 * of service objects. onCreate stores the instance and its context in static fields. It then
 * builds the local database tables, sets up the sharing SDK and fills a map from service interface
 * to implementation. After that it starts background work, the image loader and push messaging.
 * The service map is filled with two API invokers, each read from api.properties and wrapped in a
 * dynamic proxy around an ApiInvocationGuard. The guard's kick-out listener posts work to a
 * handler that releases the chat session and reopens the web shop page. getService must not be
 * called before servicesInit has run, because until then the map is null.
 */
package com.prisavel.app.car.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.api.ApiInvocationGuard;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.ApiInvokerImpl;
import com.prisavel.app.car.api.ApiInvokerImplWithFrom;
import com.prisavel.app.car.connection.HTTPLongConnectionUtil;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.db.DatabaseTable;
import com.prisavel.app.car.db.table.AreaInfoTable;
import com.prisavel.app.car.db.table.BindApplyTable;
import com.prisavel.app.car.db.table.DiagnoseTable;
import com.prisavel.app.car.db.table.FaultInfoTable;
import com.prisavel.app.car.db.table.FaultTable;
import com.prisavel.app.car.db.table.MessageInfoTable;
import com.prisavel.app.car.db.table.MsgInfoTable;
import com.prisavel.app.car.db.table.NewsIndexTable;
import com.prisavel.app.car.db.table.NewsTable;
import com.prisavel.app.car.db.table.ServerMsgTable;
import com.prisavel.app.car.obd.ObdService;
import com.prisavel.app.car.obd.ObdServiceImpl;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CacheService;
import com.prisavel.app.car.service.CarDriveReportService;
import com.prisavel.app.car.service.CarLocationService;
import com.prisavel.app.car.service.CarMaintainService;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.service.ChangeService;
import com.prisavel.app.car.service.CustomerChatAboutService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.service.DiagnoseService;
import com.prisavel.app.car.service.GetMsgDetailsService;
import com.prisavel.app.car.service.HistoryMessageService;
import com.prisavel.app.car.service.LeaveMsgService;
import com.prisavel.app.car.service.LocationService;
import com.prisavel.app.car.service.LongConnectionService;
import com.prisavel.app.car.service.MaintenanceService;
import com.prisavel.app.car.service.NewsService;
import com.prisavel.app.car.service.NotificationService;
import com.prisavel.app.car.service.OfficialAccountService;
import com.prisavel.app.car.service.OrderService;
import com.prisavel.app.car.service.PayService;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.service.ServiceChatAboutService;
import com.prisavel.app.car.service.ServiceLoginCRMService;
import com.prisavel.app.car.service.ServiceNotRegisterError;
import com.prisavel.app.car.service.ServingStationService;
import com.prisavel.app.car.service.SharingService;
import com.prisavel.app.car.service.SystemMsgService;
import com.prisavel.app.car.service.ViolationQueryService;
import com.prisavel.app.car.service.WeatherQueryManageService;
import com.prisavel.app.car.service.impl.AMapLocationServiceImpl;
import com.prisavel.app.car.service.impl.AccountServiceImpl;
import com.prisavel.app.car.service.impl.CacheServiceImpl;
import com.prisavel.app.car.service.impl.CarDriveReportServiceImpl;
import com.prisavel.app.car.service.impl.CarLocationServiceImpl;
import com.prisavel.app.car.service.impl.CarMaintainServiceImpl;
import com.prisavel.app.car.service.impl.CarManagerServiceImpl;
import com.prisavel.app.car.service.impl.ChangeServiceImpl;
import com.prisavel.app.car.service.impl.CustomerChatAboutServiceImpl;
import com.prisavel.app.car.service.impl.DataServiceImpl;
import com.prisavel.app.car.service.impl.DiagnoseServiceImpl;
import com.prisavel.app.car.service.impl.GetMsgDetailsServiceImpl;
import com.prisavel.app.car.service.impl.HistoryMessageServiceImpl;
import com.prisavel.app.car.service.impl.LeaveMsgServiceImpl;
import com.prisavel.app.car.service.impl.MaintenanceServiceImpl;
import com.prisavel.app.car.service.impl.NewsServiceImpl;
import com.prisavel.app.car.service.impl.NotificationServiceImpl;
import com.prisavel.app.car.service.impl.OfficialAccountServiceImpl;
import com.prisavel.app.car.service.impl.OrderServiceImpl;
import com.prisavel.app.car.service.impl.PayServiceImpl;
import com.prisavel.app.car.service.impl.ProductServiceImpl;
import com.prisavel.app.car.service.impl.ServiceChatAboutServiceImpl;
import com.prisavel.app.car.service.impl.ServiceLoginCRMServiceImpl;
import com.prisavel.app.car.service.impl.ServingStationServiceImpl;
import com.prisavel.app.car.service.impl.SystemSharingServiceImpl;
import com.prisavel.app.car.service.impl.ViolationQueryServiceImpl;
import com.prisavel.app.car.service.impl.WeatherQueryManageServiceImpl;
import com.prisavel.app.car.service.mock.DelayedInvocationHandler;
import com.prisavel.app.car.xmpp.XmppService;
import com.prisavel.app.car.xmpp.XmppServiceImpl;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.prisaren.download.DownloadManager;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class AndroidApplication extends Application {

	// 单例对象
	private static AndroidApplication sApp = null;

	/**
	 * Application context captured in onCreate; it is null until then, and the static JPush alias
	 * runnables read it when they run.
	 */
	private static Context context;

	/**
	 * One implementation per service interface, filled once by servicesInit and keyed by the
	 * interface Class, never by the implementing class.
	 */
	private HashMap<Class<?>, Object> serviceInst;

	/**
	 * Created without a looper argument, so it is bound to the looper of the thread that
	 * initializes this class; the kick-out runnables are posted here.
	 */
	private static Handler handler = new Handler();
	
	/**
	 * Always bound to the main looper, whatever thread calls setJpushAlias or deleteJpushAlias.
	 */
	private static Handler handlerMain = new Handler(Looper.getMainLooper());

	HandlerThread localHandlerThread;
	

	/**
	 * 获取应用程序单例对象
	 */
	public static synchronized AndroidApplication getApplication() {
		// Returns null if called before onCreate has assigned sApp.
		return sApp;
	}

	public static synchronized Context getAppContext() {
		// Dereferences sApp directly, so calling it before onCreate throws a NullPointerException
		// instead of returning null.
		return sApp.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The static fields are set first so that code reached from the init calls below can
		// already use getApplication and getContext.
		sApp = this;
		context = getApplicationContext();

		initDB();
		initUmSdk();
		// Must run before the getService call further down; otherwise serviceInst is still null
		// and the lookup fails.
		servicesInit();
		// Downloads go to a private app directory named by Const.DOWNLOAD_DIR_NAME, which getDir
		// creates if it does not exist.
		DownloadManager.init(this, this.getDir(Const.DOWNLOAD_DIR_NAME, MODE_PRIVATE).getAbsolutePath());
		// 启动后台服务
		startService(new Intent(this, LinkBackgroundTask.class));
		
		SystemMsgService.start(this);
		setupExceptionCaught();
		getService(XmppService.class).initConfig(getBaseContext());
		initImageLoader(this);
		//极光推送
		JPushInterface.setDebugMode(false); 	// 关闭调试日志
        JPushInterface.init(this);     		// 初始化 JPush
	}

	private void setupExceptionCaught() {
	}

	/**
	 * 使用代理包装测试用的Service
	 * 
	 * @param target
	 *            目标Service的实例
	 * @return 包装后的实例
	 */
	private Object wrapWithDelay(Object target) {
		DelayedInvocationHandler dih = new DelayedInvocationHandler(target, 3000L);
		Class<?> clazz = Proxy.getProxyClass(target.getClass().getClassLoader(), target.getClass().getInterfaces());
		try {
			Constructor<?> ctor = clazz.getConstructor(new Class<?>[] { InvocationHandler.class });
			return ctor.newInstance(new Object[] { dih });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * AccountServiceImpl and the invoker depend on each other. The account service is built bare,
	 * the invoker is built with it, and setInvoker then closes the loop.
	 */
	private void servicesInit() {
		// 初始化，注册所有service
		serviceInst = new HashMap<Class<?>, Object>();

		// AccountService的构建需要显式调用setInvoker完成
		AccountServiceImpl asi = new AccountServiceImpl();
		serviceInst.put(AccountService.class, asi);

		ApiInvoker invoker = createApiInvoker(asi);
		serviceInst.put(ApiInvoker.class, invoker);
		
		asi.setInvoker(invoker);

		// 构建所有service
		serviceInst.put(DataService.class, new DataServiceImpl(invoker));
		serviceInst.put(CarLocationService.class, new CarLocationServiceImpl(invoker));
		// The account service passed here is the same asi instance, read back from the map.
		serviceInst.put(CarManageService.class, new CarManagerServiceImpl(invoker, (AccountService) serviceInst.get(AccountService.class)));
		serviceInst.put(MaintenanceService.class, new MaintenanceServiceImpl(invoker));
		serviceInst.put(ServingStationService.class, new ServingStationServiceImpl(invoker));
		serviceInst.put(CarDriveReportService.class, new CarDriveReportServiceImpl(invoker));
		serviceInst.put(NotificationService.class, new NotificationServiceImpl(this, invoker));
		serviceInst.put(DiagnoseService.class, new DiagnoseServiceImpl(invoker));
		serviceInst.put(ViolationQueryService.class, new ViolationQueryServiceImpl(invoker));
		serviceInst.put(CacheService.class, new CacheServiceImpl());
		serviceInst.put(LocationService.class, new AMapLocationServiceImpl(this));
		serviceInst.put(SharingService.class, new SystemSharingServiceImpl(invoker));
		serviceInst.put(XmppService.class, new XmppServiceImpl());
		serviceInst.put(WeatherQueryManageService.class, new WeatherQueryManageServiceImpl());
		serviceInst.put(ProductService.class, new ProductServiceImpl(invoker));
		serviceInst.put(ObdService.class, new ObdServiceImpl(invoker));
		serviceInst.put(LeaveMsgService.class, new LeaveMsgServiceImpl(invoker));
		serviceInst.put(HistoryMessageService.class, new HistoryMessageServiceImpl(invoker));
		serviceInst.put(OfficialAccountService.class, new OfficialAccountServiceImpl(invoker));
		serviceInst.put(NewsService.class, new NewsServiceImpl(invoker));
		serviceInst.put(PayService.class, new PayServiceImpl(this, invoker));
		serviceInst.put(GetMsgDetailsService.class, new GetMsgDetailsServiceImpl(invoker));
		serviceInst.put(CarMaintainService.class, new CarMaintainServiceImpl(invoker));
		
		
		//用于CRM的invoker
		ApiInvoker crmInvoker = createApiInvokerForCRM(asi);
        serviceInst.put(ServiceChatAboutService.class, new ServiceChatAboutServiceImpl(crmInvoker));
        serviceInst.put(OrderService.class, new OrderServiceImpl(crmInvoker));
        serviceInst.put(CustomerChatAboutService.class, new CustomerChatAboutServiceImpl(crmInvoker));
        serviceInst.put(ServiceLoginCRMService.class, new ServiceLoginCRMServiceImpl(crmInvoker));
        serviceInst.put(ChangeService.class, new ChangeServiceImpl(crmInvoker));
	}

	/**
	 * Reads assets/api.properties and resolves every key as api.<env>.<name>. For example, with
	 * api.active=test the main URL comes from api.test.main. If api.active is absent, "production"
	 * is used. As a side effect it also writes several static fields of Const, which later code
	 * reads.
	 */
	private ApiInvoker createApiInvoker(AccountService asi) {
		Properties props = new Properties();
		try {
			InputStream is = getAssets().open("api.properties");
			props.load(is);
			is.close();
		} catch (Exception e) {
			// 没有配置文件，必须修复问题才能运行应用程序
			throw new RuntimeException(e);
		}
		String activeEnv = props.getProperty("api.active", "production"); // 控制当前使用哪个环境配置
		String apiMain = props.getProperty("api." + activeEnv + ".main");
		String apiModifyAvatar = props.getProperty("api." + activeEnv + ".modify.avatar");
		String apiUploadShare = props.getProperty("api." + activeEnv + ".upload.share");
		String gzipAddress = props.getProperty("api." + activeEnv + ".gzip");
		String xmppHost = props.getProperty("api." + activeEnv + ".xmpp.host");
		String xmppPort = props.getProperty("api." + activeEnv + ".xmpp.port");
		String shop = props.getProperty("api." + activeEnv + ".shop");
		String hostIm = props.getProperty("api." + activeEnv + ".hostim");
		String clqUrl = props.getProperty("api." + activeEnv + ".clq.url");
		String ynCrm = props.getProperty("api." + activeEnv + ".yncrm");
		String hideItem = props.getProperty("api." + activeEnv + ".hide");
		// Only the exact string "true" sets the flag; a missing key or "TRUE" leaves it false.
		Const.hideCarReportItem = "true".equals(hideItem);
		Const.refreshIpConfig(xmppHost,xmppPort,shop,hostIm,clqUrl);
		Const.API_MAIN = apiMain;
		// Unlike the other keys, which become null when missing, the weather host keeps its
		// current Const value if the key is absent.
		Const.WEATHER_HOST = props.getProperty("api." + activeEnv + ".weather", Const.WEATHER_HOST);
    	Const.YNCRM_URL = ynCrm;

		ApiInvoker invoker = new ApiInvokerImpl(apiMain, "YOUR_API_APP_ID",
				"YOUR_API_APP_KEY", apiModifyAvatar,apiUploadShare,gzipAddress, asi,this);

		// 使用Guard包装ApiInvoker实例，以处理辅助业务逻辑
		ApiInvocationGuard guard = new ApiInvocationGuard(invoker);
		guard.registerListener(new ApiInvocationGuard.OnUserKickedOutListener() {
			@Override
			public void onUserKickedOut(String errorCode) {
				// The listener may fire on any calling thread, so the session release and activity
				// launch are handed to the handler's looper.
				handler.post(new Runnable() {

					@Override
					public void run() {
						
						Log.d("kick out", "User is kicked out by invoke");

						// The current user's customer chat session is released before the shop
						// page is reopened.
						String customerId = getService(AccountService.class).getUcUserIdOfCurrentUser();
						getService(CustomerChatAboutService.class).releaseService(customerId);
						
						Intent intent = new Intent(AndroidApplication.this, WebActivity.class);
						// FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
						// Application context, not from an Activity; CLEAR_TOP drops activities
						// above an existing WebActivity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(WebActivity.EXTRA_IS_USER_KICKED_OUT, true);
						intent.putExtra(WebActivity.WEB_URL, Const.getShopUrl());
						intent.putExtra(WebActivity.TITLE_INTRESID, R.string.main_0);
						intent.putExtra(ShopHeaderActivity.PARAM_HIDE_HEADER,true);
						AndroidApplication.this.startActivity(intent);
					
					}
				});

			}
		});
		// getInterfaces returns only the interfaces the concrete class declares itself. Every call
		// on the returned proxy goes through guard's invoke, and the cast to ApiInvoker succeeds
		// only if ApiInvoker is among those interfaces.
		Class<?> clazz = Proxy.getProxyClass(invoker.getClass().getClassLoader(), invoker.getClass().getInterfaces());
		try {
			Constructor<?> ctor = clazz.getConstructor(new Class<?>[] { InvocationHandler.class });
			return (ApiInvoker) ctor.newInstance(new Object[] { guard });
		} catch (Exception e) {
			// Any reflection failure becomes a RuntimeException, which aborts onCreate.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the same properties file again but only the yncrm and yncrm.upload keys. It also
	 * points HTTPLongConnectionUtil at the CRM base before building the invoker.
	 */
	private ApiInvoker createApiInvokerForCRM(AccountService asi) {
		Properties props = new Properties();
		try {
			InputStream is = getAssets().open("api.properties");
			props.load(is);
			is.close();
		} catch (Exception e) {
			// 没有配置文件，必须修复问题才能运行应用程序
			throw new RuntimeException(e);
		}
		String activeEnv = props.getProperty("api.active", "production"); // 控制当前使用哪个环境配置

		String yncrm = props.getProperty("api." + activeEnv + ".yncrm");
		String yncrmUpload = props.getProperty("api." + activeEnv + ".yncrm.upload");
		
		//初始化长链接网络链接
		HTTPLongConnectionUtil.init(yncrm);
		
		ApiInvoker invoker = new ApiInvokerImplWithFrom(yncrm, "YOUR_API_APP_ID",
				"YOUR_API_APP_KEY",yncrmUpload, asi,this);

		// 使用Guard包装ApiInvoker实例，以处理辅助业务逻辑
		ApiInvocationGuard guard = new ApiInvocationGuard(invoker);
		guard.registerListener(new ApiInvocationGuard.OnUserKickedOutListener() {
			@Override
			public void onUserKickedOut(String errorCode) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(AndroidApplication.this, WebActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						// The error code "4004" takes the service-side path: CRM logout, stopping
						// the long connection and the service kicked-out extra. Any other code,
						// including null, takes the user path.
						if("4004".equals(errorCode)){
							getApplication().getService(ServiceLoginCRMService.class).logout();
							//停删长连接
							LongConnectionService.stopLongConnectionService(AndroidApplication.this);
							intent.putExtra(WebActivity.EXTRA_IS_SERVICE_KICKED_OUT, true);
						}else{
							//用户被踢
							String customerId = getService(AccountService.class).getUcUserIdOfCurrentUser();
							getService(CustomerChatAboutService.class).releaseService(customerId);
							intent.putExtra(WebActivity.EXTRA_IS_USER_KICKED_OUT, true);
							
						}
						
						intent.putExtra(WebActivity.WEB_URL, Const.getShopUrl());
						intent.putExtra(WebActivity.TITLE_INTRESID, R.string.main_0);
						intent.putExtra(ShopHeaderActivity.PARAM_HIDE_HEADER,true);
						AndroidApplication.this.startActivity(intent);

					}
				});

			}
		});
		Class<?> clazz = Proxy.getProxyClass(invoker.getClass().getClassLoader(), invoker.getClass().getInterfaces());
		try {
			Constructor<?> ctor = clazz.getConstructor(new Class<?>[] { InvocationHandler.class });
			return (ApiInvoker) ctor.newInstance(new Object[] { guard });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The ten table definitions are handed together with the database name and version to
	 * DataBaseHelperUtil, which owns creation and upgrades.
	 */
	private void initDB() {
		List<DatabaseTable> tables = new ArrayList<DatabaseTable>();
		tables.add(new MessageInfoTable());
		tables.add(new BindApplyTable());
		tables.add(new AreaInfoTable());
		tables.add(new DiagnoseTable());
		tables.add(new ServerMsgTable());
		tables.add(new FaultTable());
		tables.add(new FaultInfoTable());
		tables.add(new NewsTable());
		tables.add(new NewsIndexTable());
		tables.add(new MsgInfoTable());

		DataBaseHelperUtil.init(this, Const.DATABASE_NAME, Const.DATABASE_VERSION, tables);
	}

	/**
	 * 根据service类型获取service实例
	 * 
	 * @param serviceClass
	 *            service类型
	 * @return 实现指定类型的service对象，不为null <br>
	 *         当找不到指定类型的service实例时，抛出ServiceNotRegisterError
	 */
	public <T> T getService(Class<T> serviceClass) {
		// The lookup is by exact key. For example, getService(AccountService.class) returns asi,
		// while getService(AccountServiceImpl.class) throws ServiceNotRegisterError. The cast
		// below is unchecked.
		Object instance = serviceInst.get(serviceClass);
		if (instance == null) {
			throw new ServiceNotRegisterError("Service class " + serviceClass.getName() + " is not registered.");
		}
		return (T) instance;
	}

	/**
	 * Returns null before onCreate.
	 */
	public static Context getContext() {
		return context;
	}

	private void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		// Loader threads run at priority 3, which is NORM_PRIORITY 5 minus 2, below normal UI
		// work.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		// The memory cache keeps only one decoded size per image URI.
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// 50 * 1024 * 1024 = 52,428,800 bytes of disk cache, with file names hashed by MD5.
		config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
		// With LIFO the most recently requested image is loaded first, which suits fast scrolling
		// lists.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);

		ImageLoader.getInstance().init(config.build());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs in attachBaseContext so that classes in secondary dex files can be
		// loaded before onCreate.
		MultiDex.install(this);
	}

	/**
	 * UMShareAPI.get initializes the sharing SDK, and then app keys are registered for three
	 * sharing platforms.
	 */
	private void initUmSdk() {
		// 在应用启动的时候设置
		// umSdk 设置
		UMShareAPI.get(this);
		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_SINA_WEIBO_APP_KEY", "YOUR_SINA_WEIBO_APP_SECRET",null);
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
	}
	
	public static void setJpushAlias(final String alias){  //设置Jpush用户别名
		// The alias is captured as final and applied later on the main thread, with sequence
		// number 0.
		handlerMain.post(new Runnable() {
			
			@Override
			public void run() {
				JPushInterface.setAlias(context, 0, alias);
			}
		});
	}
	
	
	public static void deleteJpushAlias(){  //删除Jpush用户别名
		
		handlerMain.post(new Runnable() {
			
			@Override
			public void run() {
				// Like setJpushAlias, the delete is deferred to the main thread and uses sequence
				// number 0.
				JPushInterface.deleteAlias(context, 0);
				
			}
		});
		
	}
}
