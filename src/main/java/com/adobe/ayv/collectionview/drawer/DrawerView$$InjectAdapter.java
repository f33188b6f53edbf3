package com.adobe.ayv.collectionview.drawer;

import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding Binding} for
 * {@link DrawerView DrawerView}
 * class attributes.
 */
public final class DrawerView$$InjectAdapter extends Binding<DrawerView> implements MembersInjector<DrawerView>
{
	private Binding<SettingsService> _settingsService;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<SignalFactory> _signalFactory;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<AuthenticationModel> _authModel;
	
	public DrawerView$$InjectAdapter()
	{
		// No provide key and not a singleton. This binding only fills the fields of a DrawerView,
		// which here is built by its own constructor.
		super(null, "members/com.adobe.ayv.collectionview.drawer.DrawerView", false, DrawerView.class);
	}
	
	/**
	 * Links the {@link Binding Binding's}
	 * dependencies using the specified {@link Linker Linker}.
	 * 
	 * @param linker A linker used for linking
	 */
	@Override
	public void attach(Linker linker)
	{
		// Keys are fully qualified class names and must match the bound types. DrawerView is
		// passed as the requester.
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", DrawerView.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", DrawerView.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", DrawerView.class, getClass().getClassLoader());
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", DrawerView.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.ayv.utils.DeviceUtils", DrawerView.class, getClass().getClassLoader());
		_authModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.ayv.auth.AuthenticationModel", DrawerView.class, getClass().getClassLoader());
	}
	
	/**
	 * Adds the {@link Binding Binding's}
	 * dependencies to the specified set.
	 * 
	 * @param getBindings {@link Set Set} that will hold the get bindings.
	 * @param injectMembersBindings {@link Set Set} that will hold the inject members bindings.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All six are field dependencies, so they go into the members-injection set and
		// getBindings stays empty.
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_authModel);
	}
	
	/**
	 * Set the specified object's fields with the values stored for the {@link Binding}.
	 * 
	 * @param object The object whose binding fields should be set.
	 */
	@Override
	public void injectMembers(DrawerView object)
	{
		// Needs attach to have run first. Fields are assigned directly, so they must stay
		// non-private and this class must stay in DrawerView's package.
		object._settingsService = _settingsService.get();
		object._threadUtils = _threadUtils.get();
		object._executor = _executor.get();
		object._signalFactory = _signalFactory.get();
		object._deviceUtils = _deviceUtils.get();
		object._authModel = _authModel.get();
	}
}
