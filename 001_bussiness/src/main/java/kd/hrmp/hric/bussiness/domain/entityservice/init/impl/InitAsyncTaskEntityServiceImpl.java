/*
 * Uses raw SQL on the hmp database route, instead of the entity query API, to map each object
 * number in t_hric_asynctask to the parameters of its most recently ended task. The inner query
 * keeps, for each fobjnumber, the latest fendtime among rows with the fixed task scene id and
 * status '20'. The outer join then fetches fparams_tag for rows with that object number and end
 * time.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitAsyncTaskEntityService;
import kd.hrmp.hric.common.constants.AppConstants;

public class InitAsyncTaskEntityServiceImpl extends AbstractBaseEntityService implements IInitAsyncTaskEntityService {

    private static Log LOG = LogFactory.getLog(InitAsyncTaskEntityServiceImpl.class);
    private static final String LASTEST_GENERATE_SQL = "select t.fobjnumber, t.fparams_tag \n"
            + "from t_hric_asynctask t \n" + "join\n"
            + "(select fobjnumber, max(fendtime) fendtime\n" + "from t_hric_asynctask tha \n"
            + "where ftasksceneid = 1453689789395173376 and fstatus = '20'\n" + "group by fobjnumber) j \n"
            + "on t.fobjnumber = j.fobjnumber and t.fendtime = j.fendtime ";
    public InitAsyncTaskEntityServiceImpl() {
        super("hric_asynctask");
    }

    /**
     * 查询每个对象编码最近结束的任务的参数，按对象编码返回。
     */
    @Override
    public Map<String, String> queryEntityLastestParams() {

        Map<String, String> result = HRDBUtil.query(DBRoute.of("hmp"), LASTEST_GENERATE_SQL, new Object[] {}, rh -> {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(AppConstants.MAP_SIZE);
            while (rh.next()) {
                // If two joined rows share an object number, the row read last overwrites the
                // earlier entry.
                map.put(rh.getString("fobjnumber"), rh.getString("fparams_tag"));
            }
            return map;
        });

        return result;
    }

}
