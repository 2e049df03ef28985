/*
 * Works out the left and right soft-key commands for a screen: each factory fixes a mode, and the
 * getters choose at call time. While an attached menu is expanded the pair is Cancel and Select;
 * otherwise a provider screen, if one is set, supplies both, and if not, the commands stored by
 * the factory are used. Labels are translated through Strings when the class initialises.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class Commands {
	public final boolean actionKeys;
	public MenuScreen menu;
	public final boolean zooming;
	private final Command leftCommand;
	private final Command rightCommand;
	public final Screen provider;
	/**
	 * Has an effect only when a menu is attached; isExpanded checks both.
	 */
	public boolean expanded = false;
	public static final Command cancelCmd = new Command(Strings.translate("CANCEL"), Command.CANCEL, 10);
	public static final Command selectCmd = new Command(Strings.translate("SELECT"), Command.OK, 10);
	public static final Command menuCmd = new Command(Strings.translate("MENU"), Command.OK, 10);
	public static final Command backCmd;
	public static final Command okCmd;
	public static final Command acceptCmd;
	public static final Command zoomOutCmd;

	public static Commands createDefault() {
		return new Commands(true, null, true, true, zoomOutCmd, null);
	}

	public static Commands forMenu(MenuScreen menu) {
		return new Commands(true, menu, true, false, zoomOutCmd, menuCmd);
	}

	/**
	 * Passes no provider, so instances built here always fall back to the stored commands when not
	 * expanded.
	 */
	private Commands(boolean actionKeys, MenuScreen menu, boolean flag, boolean zooming, Command leftCommand, Command rightCommand) {
		this(actionKeys, menu, flag, zooming, false, null, leftCommand, rightCommand);
	}

	private Commands(boolean actionKeys, MenuScreen menu, boolean flag, boolean zooming, boolean extra, Screen provider, Command leftCommand, Command rightCommand) {
		this.actionKeys = actionKeys;
		this.menu = menu;
		this.zooming = zooming;
		this.leftCommand = leftCommand;
		this.rightCommand = rightCommand;
		this.provider = provider;
	}

	public final boolean isExpanded() {
		return menu != null && expanded;
	}

	/**
	 * Provider mode stores no menu and no commands, so both soft keys come from the provider.
	 */
	public static Commands forProvider(Screen provider) {
		return new Commands(false, null, false, false, false, provider, null, null);
	}

	public final Command getLeftCommand() {
		if (isExpanded()) {
			return cancelCmd;
		} else {
			return provider != null ? provider.getLeftCommand() : leftCommand;
		}
	}

	public final Command getRightCommand() {
		if (isExpanded()) {
			return selectCmd;
		} else {
			return provider != null ? provider.getRightCommand() : rightCommand;
		}
	}

	static {
		new Command(Strings.translate("DEL"), Command.BACK, 10);
		// backCmd and the commands below are shared by every instance because they are built once
		// in this static block.
		backCmd = new Command(Strings.translate("BACK"), Command.BACK, 10);
		okCmd = new Command(Strings.translate("OK"), Command.OK, 5);
		acceptCmd = new Command(Strings.translate("ACPT"), Command.OK, 5);
		// Priority 1 ranks it before the other commands here.
		zoomOutCmd = new Command(Strings.translate("ZM-"), Command.CANCEL, 1);
	}
}
