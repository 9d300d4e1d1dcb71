/*
 * Modal SWT dialog that edits the connection, credential and query settings of a DatabaseLoader
 * passed in by the caller. createContents builds the widgets and fills each text field from the
 * loader's fields, and open then runs the event loop until the shell closes. The table name,
 * select and extra fields share one listener that rebuilds a preview of the SQL query through
 * DatabaseLoader.createQuery. On OK, updateResult writes every field back into that same loader
 * object, which open then returns; Cancel or closing the window returns null.
 */
package com.bribemex.edelweiss.gui.dialog.table;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.table.DatabaseLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DatabaseLoaderDialog extends Dialog {

	/**
	 * The caller's loader object itself, so OK writes the field values straight into it; Cancel
	 * sets this to null.
	 */
	protected DatabaseLoader result;
	protected Shell shell;
	/**
	 * Set only after updateResult succeeds on OK, so closing from the title bar leaves it false
	 * and open returns null.
	 */
	private boolean confirmed;
	private Text txtProtocol;
	private Text txtHost;
	private Text txtPort;
	private Text txtDatabase;
	private Text txtTableName;
	private Text txtSelect;
	private Text txtUsername;
	private Text txtPassword;
	private Text txtExtra;
	/**
	 * Read-only preview of the query, refreshed by the shared modify listener.
	 */
	private Label lblQuery;

	public DatabaseLoaderDialog(Shell parent, DatabaseLoader loader) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Load table from database");
		result = loader;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public DatabaseLoader open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Runs the event loop until the shell is disposed, which happens on OK, on Cancel or when
		// the window is closed. The loader is returned only after OK.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return confirmed ? result : null;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.DATABASE));
		shell.setLayout(new GridLayout(2, false));
		
		// Rebuilds the query preview from the select, table name and extra fields on every edit.
		// Errors are only logged, so typing is never interrupted. It is also called directly with
		// a null event at the end of createContents, so it must not use the event.
		ModifyListener modifyListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				try {
					lblQuery.setText(DatabaseLoader.createQuery(txtSelect.getText(),
							txtTableName.getText(), txtExtra.getText()));
				} catch (Exception e) {
					Message.logError(e, "Couldn't update the query text.");
				}
			}
		};

		// The shell grid has two columns: the connection and credentials groups sit side by side,
		// the table group spans both, and OK and Cancel share the last row.
		Group grpDatabaseConnection = new Group(shell, SWT.NONE);
		grpDatabaseConnection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpDatabaseConnection.setText("Database connection");
		grpDatabaseConnection.setLayout(new GridLayout(2, false));
		
		Label lblProtocol = new Label(grpDatabaseConnection, SWT.NONE);
		lblProtocol.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblProtocol.setText("Protocol:");
		
		txtProtocol = new Text(grpDatabaseConnection, SWT.BORDER);
		txtProtocol.setText(result.protocol);
		txtProtocol.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblHost = new Label(grpDatabaseConnection, SWT.NONE);
		lblHost.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHost.setText("Host:");
		
		txtHost = new Text(grpDatabaseConnection, SWT.BORDER);
		txtHost.setText(result.host);
		txtHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPort = new Label(grpDatabaseConnection, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("Port:");
		
		txtPort = new Text(grpDatabaseConnection, SWT.BORDER);
		txtPort.setText(result.port);
		txtPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblDatabase = new Label(grpDatabaseConnection, SWT.NONE);
		lblDatabase.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDatabase.setText("Database:");
		
		txtDatabase = new Text(grpDatabaseConnection, SWT.BORDER);
		txtDatabase.setText(result.database);
		txtDatabase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Group grpCredentials = new Group(shell, SWT.NONE);
		grpCredentials.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpCredentials.setText("Credentials");
		grpCredentials.setLayout(new GridLayout(2, false));
		
		Label lblUsername = new Label(grpCredentials, SWT.NONE);
		lblUsername.setText("Username:");
		
		txtUsername = new Text(grpCredentials, SWT.BORDER);
		txtUsername.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtUsername.setText(result.user);
		
		Label lblPassword = new Label(grpCredentials, SWT.NONE);
		lblPassword.setText("Password:");
		
		// PASSWORD style masks the typed characters; the check box below toggles that masking.
		txtPassword = new Text(grpCredentials, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPassword.setText(result.pass);
		
		// Empty placeholder in the first column so the check box lands under the text fields in
		// the second column.
		new Label(grpCredentials, SWT.NONE);
		
		final Button btnShowPassword = new Button(grpCredentials, SWT.CHECK);
		btnShowPassword.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// An echo char of '\0' shows the text in plain form; otherwise the mask
					// character is set again.
					txtPassword.setEchoChar(btnShowPassword.getSelection() ?
							'\0' : '\u25cf');
				} catch (Exception e) {
					Message.logError(e, "Couldn't toggle showing password.");
				}
			}
		});
		btnShowPassword.setText("Show password");

		Group grpTable = new Group(shell, SWT.NONE);
		grpTable.setText("Table");
		grpTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		grpTable.setLayout(new GridLayout(2, false));
		
		Label lblTableName = new Label(grpTable, SWT.NONE);
		lblTableName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTableName.setText("Table name:");
		
		txtTableName = new Text(grpTable, SWT.BORDER);
		txtTableName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtTableName.setText(result.tableName);
		// The setText calls above run before the listener is attached, so they trigger no preview
		// update.
		txtTableName.addModifyListener(modifyListener);
		
		Label lblSelect = new Label(grpTable, SWT.NONE);
		lblSelect.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSelect.setText("Select:");
		
		txtSelect = new Text(grpTable, SWT.BORDER);
		txtSelect.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtSelect.setText(result.select);
		txtSelect.addModifyListener(modifyListener);
		
		Label lblExtra = new Label(grpTable, SWT.NONE);
		lblExtra.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblExtra.setText("Extra:");
		
		txtExtra = new Text(grpTable, SWT.BORDER);
		txtExtra.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtExtra.setText(result.extra);
		txtExtra.addModifyListener(modifyListener);
		
		Label lblSqlQuery = new Label(grpTable, SWT.NONE);
		lblSqlQuery.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, true, 1, 1));
		lblSqlQuery.setText("SQL query:");
		
		lblQuery = new Label(grpTable, SWT.NONE);
		// Grabs the group's spare height, so a long query can grow downward.
		lblQuery.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// If updateResult throws, the error is shown and confirmed stays false; close
					// is never reached, so the dialog stays open for another try.
					updateResult();
					confirmed = true;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell,
							e, "Couldn't update the database loader.");
				}
			}
		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Only OK returns the loader; Cancel and closing the window return null.
					result = null;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell,
							e, "An error occurred while closing the window.");
				}
			}
		});
		
		// Fills the preview once at start, because the initial texts were set before the listener
		// existed and lblQuery has only now been created. With a blank table name the preview
		// stays empty until the user types.
		if (!result.tableName.isBlank()) modifyListener.modifyText(null);
		// Pressing Enter in a field triggers OK.
		shell.setDefaultButton(btnOk);
		// Sizes the shell to fit its contents, since no fixed size is set.
		shell.pack();
	}

	/**
	 * Copies all nine field values back into the loader as raw text, with no parsing or checks, so
	 * the port stays a string.
	 */
	protected void updateResult() {
		result.protocol = txtProtocol.getText();
		result.host = txtHost.getText();
		result.port = txtPort.getText();
		result.database = txtDatabase.getText();
		result.tableName = txtTableName.getText();
		result.select = txtSelect.getText();
		result.extra = txtExtra.getText();
		result.user = txtUsername.getText();
		result.pass = txtPassword.getText();
	}

	/**
	 * Returns the passed loader, filled in, only after OK; otherwise null.
	 */
	public static DatabaseLoader getDatabaseLoader(Shell parent, DatabaseLoader loader) {
		// Same return rule as open: the filled-in loader after OK, otherwise null.
		return new DatabaseLoaderDialog(parent, loader).open();
	}

}
