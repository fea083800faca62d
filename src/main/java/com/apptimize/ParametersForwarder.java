/*
 * Visitor that forwards each update's property to the SettingsBuilder and always returns true; its
 * constructor and visitUpdate also flip the shared static fields SdkSession.flag and
 * Logger.strictMode.
 */
package com.apptimize;

class ParametersForwarder extends BaseVisitor
{
	ParametersForwarder(SdkSession sdkSession, SettingsBuilder settingsBuilder)
	{
		boolean flag = SdkSession.flag;
		this.sdkSession = sdkSession;
		this.settingsBuilder = settingsBuilder;
		if (Logger.strictMode)
		{
			SdkSession.flag = !flag;
		}
	}

	@Override
	public boolean visitUpdate(Update update)
	{
		boolean flag = SdkSession.flag;
		settingsBuilder.withProperty(update.getProperty());
		if (flag)
		{
			Logger.strictMode = !Logger.strictMode;
		}
		return true;
	}

	final SdkSession sdkSession;
	final SettingsBuilder settingsBuilder;
}
