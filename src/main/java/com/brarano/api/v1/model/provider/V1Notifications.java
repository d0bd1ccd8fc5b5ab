/*
 * Declares the notifications table as a ProviGen contract: each @Column constant is a column name
 * with its SQL type, while the unannotated TABLE_NAME names the table.
 */
package com.brarano.api.v1.model.provider;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;

public interface V1Notifications extends ProviGenBaseContract {
	String TABLE_NAME = "notifications";

	@Column("TEXT")
	String CONTENT_ID = "contentId";

	@Column("TEXT")
	String TITLE = "title";

	@Column("TEXT")
	String TEXT = "text";

	@Column("INTEGER")
	String IS_READ = "isRead";

	@Column("INTEGER")
	String NOTIFICATION_ID = "notificationId";

	@Column("INTEGER")
	String UPDATED_AT = "updatedAt";
}
