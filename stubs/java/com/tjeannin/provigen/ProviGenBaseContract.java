// Stand-in for the ProviGen 1.x API, written for this project because no registry serves that version.
package com.tjeannin.provigen;

import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.Id;

/** Base of every contract: the row id column. */
public interface ProviGenBaseContract {
    @Id
    @Column(Column.Type.INTEGER)
    String _ID = "_id";
}
