/*
 * Two lists of dates, red and grey, both starting empty rather than null.
 */
package ro.calmevan.wistim.data_model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Badges {

	public List<Date> red;
	public List<Date> grey;

	public Badges() {
		red = new ArrayList<>();
		grey = new ArrayList<>();
	}
}
