/*
 * Tracks one named step of a task as an INFO message whose two text properties drive a progress
 * row. The property returned by messageProperty holds the name text, and setMessage rewrites it.
 * The property returned by titleProperty holds the progress text, which updateProgress writes and
 * finish replaces with the duration.
 */
package com.solrirel.calculation.task;

import com.solrirel.integrity5.DisplayNamed;
import com.solrirel.licensing9.Translation;
import com.solrirel.license6.UniqueIdHolder;

import javafx.beans.property.SimpleStringProperty;

import org.apache.commons.lang3.StringUtils;

public class TaskStep implements LicenseMessage {
	private UniqueIdHolder group;
	private String name;
	private String message;
	private TaskStatus status;
	private long startTime, endTime;
	private int total;
	private long remainingSeconds;
	private SimpleStringProperty titleProperty = new SimpleStringProperty();

	private SimpleStringProperty detailProperty = new SimpleStringProperty();
	private int done;

	/**
	 * Starts at 0 and is not reset by start.
	 */
	int lastPercent;

	public TaskStep(UniqueIdHolder group, String name, int total) {
		this.group = group;
		this.name = name;
		this.total = total;
		this.status = TaskStatus.PENDING;
		this.titleProperty.set(name);
	}

	public void finish() {
		this.status = TaskStatus.FINISHED;
		this.endTime = System.currentTimeMillis();
		// Whole seconds, so 2500 ms gives "2 s".
		detailProperty.set(String.format("%s s", (this.endTime - this.startTime)/1000));
	}

	public String getMessage() {
		return this.message ;
	}

	@Override
	public boolean isExpired() {
		return false;
	}
	
	

	@Override
	public DisplayNamed getDisplayNamed() {
		return null;
	}

	@Override
	public boolean isBlocking() {
		return false;
	}

	public long getElapsedMillis() {
		return endTime - startTime;
	}
	

	@Override
	public String getDetail() {
		// Until finish sets endTime, the difference is not positive, so only the name text is
		// returned.
		String duration = titleProperty.get();
		long t = getElapsedMillis()/1000;
		if (t > 0){
			duration = String.format("%s (%s %s).", duration, t, Translation.common_seconds.translation());
		}
		return  duration;
	}


	@Override
	public SimpleStringProperty titleProperty() {
		return detailProperty;
	}
	

	public UniqueIdHolder getGroup() {
		return group;
	}

	@Override
	public SimpleStringProperty messageProperty() {
		return titleProperty;
	}

	@Override
	public MessageLevel getSeverity() {
		return MessageLevel.INFO;
	}

	public int getTotal() {
		return total;
	}

	public String getName() {
		return name;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void updateProgress(int value) {
		this.done = value;
		// For example, 50 of 200 gives 25.
		int percent = (int) Math.round(100 * ((double) value / total));
		if ( percent < 100) {
			// only refresh the detail text when at least one more percent is done
			if (percent - lastPercent < 1) {
				// A value of 0 gives 0 percent, which never passes this check, so the rate below
				// never divides by zero.
				return;
			}
			lastPercent = percent;
			double elapsedTime = System.currentTimeMillis() - startTime;
			double rate = (elapsedTime / (double) value);
			// This assumes a steady rate: 10000 ms for 50 of 200 units is 200 ms each, so 150
			// units left give 30000 ms, shown as 30 s.
			double approxRemainingTime = (total - value) * rate;
			this.remainingSeconds = (long) (approxRemainingTime / 1000);
			detailProperty.set(String.format("%s %s  | (%s s)",
					percent,
					Translation.common_percent.translation(),
					remainingSeconds));
		} else {
			// From 100 percent on, a dash replaces the estimate until finish writes the duration.
			detailProperty.set("-");
		}

	}

	public int getDone() {
		return done;
	}

	public void setMessage(String message) {
		this.message = message;
		// Name "Load" with message "3/10" shows as "Load [3/10]".
		if (StringUtils.isBlank(message)) {
			this.titleProperty.set(name);
		} else {
			this.titleProperty.set(String.format("%s [%s]", name, message));
		}
	}

	public void start() {
		this.status = TaskStatus.RUNNING;
		this.startTime = System.currentTimeMillis();
	}

}
