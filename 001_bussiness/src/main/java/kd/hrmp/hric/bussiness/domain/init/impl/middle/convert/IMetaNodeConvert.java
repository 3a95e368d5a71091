/*
 * Contract for one step that turns a metadata node into its converted map.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.convert;

import java.util.Map;

public interface IMetaNodeConvert {

    Map<String, Object> convert();

}
