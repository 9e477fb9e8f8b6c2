/*
 * An abstract edit panel that adds six connection buttons to the usual confirm and close pair.
 * addNotify builds the layout only once: the subclass's jbInit input area goes in the centre and a
 * button bar holding every non-null button goes at the bottom, with all buttons routed to
 * actionPerformed. A click calls the matching abstract handler. When it returns true, commandType
 * gets a per-button code and the enclosing window is disposed, or for close with exit set, the JVM
 * ends. The optional MainPaneRoot reference supplies the dialog owner and the field labels for
 * addInputOn.
 */
package com.ralvolor.wcs.client;

import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.util.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** 用于连接AGV */
public abstract class EditPaneRoot1 extends EditPaneRoot
{
	// 自定义按钮
	public JButton cmdConnect;
	public JButton cmdClosed;
	public JButton cmdSend;
	public JButton cmdConnect1;
	public JButton cmdClosed1;
	protected JButton cmdSend1;
	// 命令类型常量
	public static final int COMMAND_OK = 1;
	/**
	 * Besides these two, actionPerformed stores the codes 2 to 7 for the six connection buttons;
	 * isActionOk treats only COMMAND_OK as success.
	 */
	public static final int COMMAND_CANCEL = 0;

	/**
	 * Set at the start of initGUI so that the layout is built once, whether addNotify or init
	 * comes first.
	 */
	protected boolean placed;
	/** 提交按钮 */
	protected JButton cmdSave;
	/** 关闭按钮 */
	protected JButton cmdClose;
	/** 是否是增加 */
	protected boolean toAdd = true;
	/** 获得传入参数，用于初始化组件 */
	protected Object param = null;
	/** 按特定命令关闭本面板时决定是否要退出系统时使用 */
	protected boolean exit = false;
	/** 命令类型 */
	protected int commandType = COMMAND_CANCEL;
	/** 是否以经调用过addListeners() */
	protected boolean addListenersCalled = false;
	/** 主面板引用 */
	private MainPaneRoot mpr;

	/**
	 * 
	 * @param param
	 * @param toAdd
	 */
	public EditPaneRoot1(Object param, boolean toAdd)
	{
		// Creates all eight buttons. Every button except confirm is made non-default-capable, so
		// only confirm can become the window's default button. A subclass that sets a button field
		// to null before the panel is shown leaves that button out of the bar.
		setLayout(new BorderLayout());
		this.param = param;
		this.toAdd = toAdd;

		cmdSave = new ZCButton("确认(S)", ResourceLoader.createImageIcon(null, "ok"));
		cmdSave.setMnemonic(KeyEvent.VK_S);
		cmdClose = new ZCButton("关闭(C)", ResourceLoader.createImageIcon(null, "cancel"));
		cmdClose.setDefaultCapable(false);
		cmdConnect = new ZCButton("连接", ResourceLoader.createImageIcon(null, "connect"));
		cmdConnect.setDefaultCapable(false);
		cmdClosed = new ZCButton("关闭", ResourceLoader.createImageIcon(null, "closed"));
		cmdClosed.setDefaultCapable(false);
		cmdSend = new ZCButton("发送", ResourceLoader.createImageIcon(null, "send"));
		cmdSend.setDefaultCapable(false);
		cmdConnect1 = new ZCButton("连接1", ResourceLoader.createImageIcon(null, "connect1"));
		cmdConnect1.setDefaultCapable(false);
		cmdClosed1 = new ZCButton("关闭1", ResourceLoader.createImageIcon(null, "closed1"));
		cmdClosed1.setDefaultCapable(false);
		cmdSend1 = new ZCButton("发送1", ResourceLoader.createImageIcon(null, "send1"));
		cmdSend1.setDefaultCapable(false);
	}

	/**
	 * 构造方法
	 * 
	 * @param toAdd
	 */
	public EditPaneRoot1(boolean toAdd)
	{
		this(null, toAdd);
	}

	/**
	 * 无参构造方法
	 */
	public EditPaneRoot1()
	{
		this(null, true);
	}

	/**
	 * Runs when the panel joins a displayable container. It builds the GUI and listeners on the
	 * first call only, and resets commandType each time so a result from an earlier showing does
	 * not carry over.
	 */
	public void addNotify()
	{
		super.addNotify();

		if (!placed)
			initGUI();
		if (!addListenersCalled)
		{
			addListeners();
			addListenersCalled = true;
		}
		commandType = COMMAND_CANCEL;
	}

	/** 加监听器 */
	protected void addListeners()
	{
	};

	/** 初始化 */
	private void initGUI()
	{
		placed = true;
		// jbInit gets the confirm button and returns the input panel, which is added to the
		// BorderLayout centre.
		add(jbInit(cmdSave));
		// 为需要命令栏提供管理
		List commands = new ArrayList(2);
		if (cmdSave != null)
		{
			commands.add(cmdSave);
			// Each added button reports to this panel's actionPerformed, which dispatches on the
			// event source.
			cmdSave.addActionListener(this);
		}
		if (cmdClose != null)
		{
			commands.add(cmdClose);
			cmdClose.addActionListener(this);
		}
		if (cmdConnect != null)
		{
			commands.add(cmdConnect);
			cmdConnect.addActionListener(this);
		}
		if (cmdClosed != null)
		{
			commands.add(cmdClosed);
			cmdClosed.addActionListener(this);
		}
		if (cmdSend != null)
		{
			commands.add(cmdSend);
			cmdSend.addActionListener(this);
		}
		if (cmdConnect1 != null)
		{
			commands.add(cmdConnect1);
			cmdConnect1.addActionListener(this);
		}
		if (cmdClosed1 != null)
		{
			commands.add(cmdClosed1);
			cmdClosed1.addActionListener(this);
		}
		if (cmdSend1 != null)
		{
			commands.add(cmdSend1);
			cmdSend1.addActionListener(this);
		}
		// 加命令栏
		Container buttonsBar = createButtonsBar(commands);
		
		// An override of createButtonsBar may return null, and then no bar is added.
		if (buttonsBar != null)
			add(buttonsBar, BorderLayout.SOUTH);
	}

	/**
	 * 创建命令区
	 * 
	 * @param commands
	 * @return
	 */
	protected Container createButtonsBar(List commands)
	{
		// Converts the list to a Component array for ZCFixPanel.getButtonPane.
		return ZCFixPanel.getButtonPane(true, (Component[]) commands.toArray(new Component[commands.size()]));
	}

	/**
	 * 得到new一个对象的必要的数据(参数)
	 * 
	 * @return
	 */
	protected abstract Object getNewData();

	/**
	 * 界面初始化
	 * 
	 * @return 输入面板
	 */
	protected abstract JPanel jbInit(AbstractButton okCommand);

	/**
	 * 处理各按钮的命令
	 * 
	 * @param e
	 */
	public synchronized void actionPerformed(ActionEvent e)
	{
		// Runs synchronized on the panel. The confirm and close branches form an if/else-if, and
		// the six later checks are separate ifs, but each button is a distinct object, so at most
		// one branch matches a given source.
		Object o = e.getSource();
		if (o == cmdSave)
		{
			// Focus is requested, and once more 50 ms later; the action runs whether or not the
			// button holds focus yet. The sleep blocks the calling thread, which for button clicks
			// is the Swing event thread.
			cmdSave.requestFocus();
			if (!cmdSave.hasFocus()) // 如果没有焦点，则有可能是自动键入，应麻烦一点处理
			{
				try
				{
					Thread.sleep(50);
				} catch (InterruptedException exc)
				{
				}
				cmdSave.requestFocus();
			}
			// On a true save the result becomes COMMAND_OK and the window is disposed without
			// exiting.
			if (save(cmdSave))
			{
				commandType = COMMAND_OK;
				closeParent(false);
			}
		}
		else if (o == cmdClose)
		{
			// closeAction can veto closing by returning false. When closing proceeds, the exit
			// flag chooses between System.exit and disposing the window.
			if (closeAction())
			{
				commandType = COMMAND_CANCEL;
				closeParent(exit);
			}
		}
		// 连接AGV客户端
		if (o == cmdConnect)
		{
			cmdConnect.requestFocus();
			if (!cmdConnect.hasFocus()) // 如果没有焦点，则有可能是自动键入，应麻烦一点处理
			{
				try
				{
					Thread.sleep(50);
				} catch (InterruptedException exc)
				{
				}
				cmdConnect.requestFocus();
			}
			// A true result from connect stores code 2 and closes the window; the branches below
			// do the same with codes 3 to 7.
			if (connect(cmdConnect))
			{
				commandType = 2;
				closeParent(false);
			}
		}
		// 关闭AGV客户端
		if (o == cmdClosed)
		{
			cmdClosed.requestFocus();
			if (!cmdClosed.hasFocus()) // 如果没有焦点，则有可能是自动键入，应麻烦一点处理
			{
				try
				{
					Thread.sleep(50);
				} catch (InterruptedException exc)
				{
				}
				cmdClosed.requestFocus();
			}
			if (closed(cmdClosed))
			{
				commandType = 3;
				closeParent(false);
			}
		}
		// 发送AGV客户端
		if (o == cmdSend)
		{
			cmdSend.requestFocus();
			if (!cmdSend.hasFocus()) // 如果没有焦点，则有可能是自动键入，应麻烦一点处理
			{
				try
				{
					Thread.sleep(50);
				} catch (InterruptedException exc)
				{
				}
				cmdSend.requestFocus();
			}
			if (send(cmdSend))
			{
				commandType = 4;
				closeParent(false);
			}
		}
		// 连接服务
		if (o == cmdConnect1)
		{
			cmdConnect1.requestFocus();
			if (!cmdConnect1.hasFocus()) // 如果没有焦点，则有可能是自动键入，应麻烦一点处理
			{
				try
				{
					Thread.sleep(50);
				} catch (InterruptedException exc)
				{
				}
				cmdConnect1.requestFocus();
			}
			if (connect1(cmdConnect1))
			{
				commandType = 5;
				closeParent(false);
			}
		}
		// 关闭服务
		if (o == cmdClosed1)
		{
			cmdClosed1.requestFocus();
			if (!cmdClosed1.hasFocus()) // 如果没有焦点，则有可能是自动键入，应麻烦一点处理
			{
				try
				{
					Thread.sleep(50);
				} catch (InterruptedException exc)
				{
				}
				cmdClosed1.requestFocus();
			}
			if (closed1(cmdClosed1))
			{
				commandType = 6;
				closeParent(false);
			}
		}
		// 服务发送
		if (o == cmdSend1)
		{
			cmdSend1.requestFocus();
			if (!cmdSend1.hasFocus()) // 如果没有焦点，则有可能是自动键入，应麻烦一点处理
			{
				try
				{
					Thread.sleep(50);
				} catch (InterruptedException exc)
				{
				}
				cmdSend1.requestFocus();
			}
			if (send1(cmdSend1))
			{
				commandType = 7;
				closeParent(false);
			}
		}
	}

	/**
	 * 返回当前提交是否成功
	 * 
	 * @return
	 */
	public boolean isActionOk()
	{
		// Codes 2 to 7 from the connection buttons also return false here.
		if (commandType == COMMAND_OK)
			return true;
		else
			return false;
	}

	/**
	 * 在面板跟随父窗口释放时可作些事情。
	 */
	public void doAtLast()
	{
		// Runs closeAction, ignoring its result, then ends the JVM if exit is set.
		closeAction();
		if (exit)
			System.exit(0);
	}

	/**
	 * 关闭编辑面板时所作的动作
	 */
	protected boolean closeAction()
	{
		// By default it resets the result to cancel and always allows closing; an override returns
		// false to keep the panel open.
		commandType = COMMAND_CANCEL;
		return true;
	}

	private void closeParent(boolean isExit)
	{
		// With isExit true the whole JVM stops. Otherwise the nearest Window ancestor is disposed,
		// which assumes the panel sits inside a window.
		if (isExit)
			System.exit(0);
		else
		{
			((Window) SwingUtilities.getAncestorOfClass(Window.class, this)).dispose();
		}
	}

	/**
	 * 取得除OK和Cancel外的命令，采用统一样式
	 * 
	 * @return
	 */
	protected Action[] getOtherCommands()
	{
		// Null means there are no extra commands.
		return null;
	}

	/**
	 * 初始化面板，做显示可编辑前的准备工作，需清楚前面的数据
	 * 
	 * @param newData
	 */
	public void init(Object newData)
	{
		// Stores the new data and builds the GUI if it has not been built yet; it does not add
		// listeners, which addNotify handles.
		this.param = newData;
		if (!placed)
			initGUI();
	}

	/**
	 * 保存数据
	 * 
	 * @param source
	 * @return
	 */
	public abstract boolean save(AbstractButton source);

	// 一系列连接按钮事件
	public abstract boolean connect(AbstractButton source);

	public abstract boolean closed(AbstractButton source);

	public abstract boolean send(AbstractButton source);

	public abstract boolean connect1(AbstractButton source);

	public abstract boolean closed1(AbstractButton source);

	public abstract boolean send1(AbstractButton source);

	/**
	 * 仅在mpr为null时有使用价值
	 * 
	 * @param owner
	 * @param title
	 * @param modal
	 * @param pane
	 */
	public static void showDefaultDialog(Component owner, String title, boolean modal, EditPaneRoot1 pane)
	{
		// A MainPaneRoot owner fills mpr only when it is still unset, so a reference set earlier
		// is kept.
		if (owner instanceof MainPaneRoot && pane.mpr == null)
			pane.setMainPane((MainPaneRoot) owner);
		ZCFixPanel.showWithDialog(owner, title, modal, pane);
	}

	public void setMainPane(MainPaneRoot mpr)
	{
		this.mpr = mpr;
	}

	/**
	 * 显示成对话框
	 * 
	 * @param owner
	 * @param title
	 * @param modal
	 */
	public void showDialog(Component owner, String title, boolean modal)
	{
		showDefaultDialog(owner, title, modal, this);
	}

	/**
	 * 使用已设定的mpr
	 * 
	 * @param title
	 * @param modal
	 */
	public void showDialog(String title, boolean modal)
	{
		// Uses the stored mpr as the owner, which is null unless setMainPane or a
		// MainPaneRoot-owned showing set it earlier.
		showDefaultDialog(mpr, title, modal, this);
	}

	/**
	 * 
	 * @param container
	 * @param fieldName
	 * @param input
	 * @param fillHorizontal
	 * @return 是否成功
	 */
	public boolean addInputOn(ZCFixPanel container, String fieldName, java.awt.Component input, boolean fillHorizontal)
	{
		// Uses an input grid width of 1.
		return addInputOn(container, fieldName, input, 1, fillHorizontal);
	}

	/**
	 * 会检查隐藏列，规范列名（类名）从字段取得
	 * 
	 * @param container
	 * @param fieldName
	 * @param input
	 * @param inputGridWidth
	 * @param fillHorizontal
	 * @return 是否成功
	 */
	public boolean addInputOn(ZCFixPanel container, String fieldName, java.awt.Component input, int inputGridWidth, boolean fillHorizontal)
	{
		// Needs mpr to be set first. A field that mpr reports as hidden adds nothing and gives
		// false; otherwise a label with mpr.getString(fieldName) and the input are added, and the
		// result is true.
		if (mpr == null)
			throw new IllegalStateException("请先调用#setMainPane方法");
		if (mpr.isHideColumn(fieldName))
			return false;
		// 加标签
		container.addComToModel(new JLabel(mpr.getString(fieldName)));
		container.addComToModel(input, inputGridWidth, fillHorizontal);

		return true;
	}

}
