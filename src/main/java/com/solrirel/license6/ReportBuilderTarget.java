/*
 * Marker interface that joins ModelElement and Model into one type and adds no members.
 */
package com.solrirel.license6;

import com.solrirel.license.client.Model;

public interface ReportBuilderTarget extends ModelElement, Model {

}
