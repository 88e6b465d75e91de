/*
 * Task identifier built only through its factories: generateNew takes a string from a
 * RandomString, and create wraps existing text.
 */
package com.solmerix.hq.model.identifiers;

import com.solmerix.hq.utils.RandomString;

public class TaskID extends ElementID {

    /**
     * One static RandomString serves every generateNew call.
     */
    private static RandomString random = new RandomString();
    
	private TaskID(String id) {
		super(id);
	}

	public static TaskID generateNew() {
		return new TaskID(random.nextString());
	}
	
	public static TaskID create(String workId) {
		return new TaskID(workId);
	}
}
