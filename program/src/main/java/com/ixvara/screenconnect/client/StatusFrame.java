/*
 * Shows a live status window for one EndPointManager, with a caption column and a value column
 * built row by row from the StatusField constants in declaration order. Showing the frame starts a
 * 200 ms poll on a single-thread scheduler that hands each refresh to the event dispatch thread.
 * Hiding the frame cancels the poll. close() must be called to stop the scheduler thread.
 */
package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.Constants;
import com.ixvara.screenconnect.EndPointManager;
import com.ixvara.screenconnect.Extensions;

import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class StatusFrame extends JFrame {
	
	/**
	 * Each constant is one row; getCurrentValue turns the manager's current state into display
	 * text, and the constant's name also forms the caption's resource key.
	 */
	public static enum StatusField {
		ConnectionStatus {
			@Override
			public String getCurrentValue(EndPointManager endPointManager) {
				return ClientExtensions.getEndPointStatusString(endPointManager, true);
			}
		},
		RelayServer {
			@Override
			public String getCurrentValue(EndPointManager endPointManager) {
				String relayUri = "";
				try {
					// Builds a relay-scheme URI with only host and port set; on a
					// URISyntaxException the error is traced and the row shows an empty string.
					relayUri = new URI("relay", null, endPointManager.getHost(), endPointManager.getPort(), null, null, null).toASCIIString();
				} catch (URISyntaxException e) {
					Constants.ExceptionTraceSource.traceException(e);
				}
				return relayUri;
			}
		},
		TimeConnected {
			@Override
			public String getCurrentValue(EndPointManager endPointManager) {
				// Elapsed milliseconds since the manager's status timestamp; a timestamp 90,000 ms
				// in the past passes 90000 to toDurationString.
				return Extensions.toDurationString(System.currentTimeMillis() - endPointManager.getStatusTime().getTime().getTime());
			}
		},
		MessagesSent {
			@Override
			public String getCurrentValue(EndPointManager endPointManager) {
				// Uses the default locale's integer grouping, so 12345 may show as 12,345.
				return NumberFormat.getIntegerInstance().format(endPointManager.getSentMessageCount());
			}
		},
		MessagesReceived {
			@Override
			public String getCurrentValue(EndPointManager endPointManager) {
				return NumberFormat.getIntegerInstance().format(endPointManager.getReceivedMessageCount());
			}
		},
		SoftwareVersion {
			@Override
			public String getCurrentValue(EndPointManager endPointManager) {
				return ClientExtensions.getVersion().toString();
			}
		},
		LastErrorMessages {
			@Override
			public String getCurrentValue(EndPointManager endPointManager) {
				// A single space replaces a null message, so the value label keeps one line of
				// text height and stays level with its caption; a JLabel with empty text has no
				// text height.
				return (endPointManager.getLastErrorMessage() == null ? " " : endPointManager.getLastErrorMessage());
			}
		};
		
		public String getLabel() {
			// For RelayServer the key is StatusPanelRelayServerLabelText.
			return ClientResources.getString("StatusPanel" + this.name() + "LabelText");
		}
		
		public abstract String getCurrentValue(EndPointManager endPointManager);
		
	}
	
	private static final long serialVersionUID = 1L;
	
	private EndPointManager endPointManager;
	private EnumMap<StatusField, JLabel> dataHolders;
	private ScheduledExecutorService pollingExecutor;
	/**
	 * Handle of the running poll, null until the frame is first shown.
	 */
	private ScheduledFuture<?> pollCanceler;
	
	public StatusFrame(EndPointManager endPointManager) {
		this.dataHolders = new EnumMap<StatusFrame.StatusField, JLabel>(StatusField.class);
		this.pollingExecutor = Executors.newSingleThreadScheduledExecutor();
		this.pollCanceler = null;
		
		this.endPointManager = endPointManager;
		
		setLayout(new FlowLayout(FlowLayout.LEFT));
		Box mainPanel = new Box(BoxLayout.X_AXIS);
		this.add(mainPanel);
		
		SpringPanel labelPanel = new SpringPanel();
		Box dataPanel = new Box(BoxLayout.Y_AXIS);
		mainPanel.add(labelPanel);
		mainPanel.add(dataPanel);
		
		Border innerPadding = ClientExtensions.createUniformEmptyBorder(4);
		
		Spring labelPanelWidth = Spring.constant(0);
		Spring labelPanelHeight = Spring.constant(0);
		// Captions and value labels are added in the same order with the same padding, so row n of
		// each column belongs to the same field.
		for (StatusField field : StatusField.values()) {
			JLabel label = new JLabel(field.getLabel() + ":");
			label.setBorder(innerPadding);
			labelPanel.addBesideLastComponent(label, SpringPanel.Edge.SOUTH, SpringPanel.Edge.EAST);
			labelPanelWidth = Spring.max(labelPanelWidth, Spring.width(label));
			labelPanelHeight = Spring.sum(labelPanelHeight, Spring.height(label));
			
			JLabel dataHolder = new JLabel();
			dataHolder.setBorder(innerPadding);
			dataHolders.put(field, dataHolder);
			dataPanel.add(dataHolder);
		}
		// size the label column to the widest label and the sum of label heights
		SpringLayout.Constraints labelPanelConstraints = labelPanel.getLayout().getConstraints(labelPanel);
		labelPanelConstraints.setWidth(labelPanelWidth);
		labelPanelConstraints.setHeight(labelPanelHeight);
		
		// refresh the values only while the frame is visible
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// An initial delay of 0 fills the values at once; after that, each run starts 200
				// ms after the previous one finishes.
				pollCanceler = pollingExecutor.scheduleWithFixedDelay(new Runnable() {
					@Override
					public void run() {
						// The labels change on the event dispatch thread, which lays them out and
						// paints them.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								for (StatusField field : StatusField.values()) {
									dataHolders.get(field).setText(field.getCurrentValue(StatusFrame.this.endPointManager));
								}
							}
						});
					}
				}, 0, 200, TimeUnit.MILLISECONDS);
				toFront();
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				if (pollCanceler != null) {
					// Passing true interrupts the scheduler thread if it is mid-run; a refresh
					// already posted to the event dispatch thread still runs.
					pollCanceler.cancel(true);
				}
			}
		});
		
		ClientExtensions.setIconImages(this);
		
		ClientExtensions.tryPackFrame(this);
		// Keeps the packed height but fixes the width at 400 pixels.
		this.setSize(400, this.getHeight());
	}
	
	public void close() {
		// Without shutdown the scheduler's thread keeps running after dispose; by default periodic
		// tasks stop at shutdown.
		this.pollingExecutor.shutdown();
		this.dispose();
	}
	
	
}
