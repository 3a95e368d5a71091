/*
 * Part of the stand-in platform (not a platform class): the business services of other HR apps that
 * the project's attachment migration calls (configured in hric_migrationtools as
 * "cloud_app_service_method"), and the data rules the HR common app gives. They work on the host data
 * hrpi_person, hr_contract and perm_datarule. The names of the two migration services are the
 * stand-in's choice (the project only knows them as configuration); the data-rule service is named by
 * the project's own call.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class HostServices {

    private HostServices() {
    }

    /**
     * Publishes the services: hr_hrpi_PersonService_*, hr_hrct_ContractService_* and the HR common
     * data-permission service hrmp_hrcs_IHRCSDataPermissionService (whose names the project calls).
     */
    public static void deploy() {
        DispatchServiceHelper.register("hr", "hrpi", "PersonService", new PersonService());
        DispatchServiceHelper.register("hr", "hrct", "ContractService", new ContractService());
        DispatchServiceHelper.register("hrmp", "hrcs", "IHRCSDataPermissionService", new DataPermissionService());
        IscServices.deploy();
    }

    private static List<DynamicObject> page(String entity, int pageIndex, int pageSize) {
        List<DynamicObject> all = DataStore.find(entity);
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + pageSize));
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        if (!success) {
            // the head-picture and zip callers read "message", the integration caller reads "errormsg"
            result.put("message", message);
            result.put("errormsg", message);
        }
        return result;
    }

    /** The HR person app's service (host entity hrpi_person). */
    public static final class PersonService {

        /** A page (from 1) of the persons as maps {number, name}; "lastPage" tells whether more follow. */
        public Map<String, Object> listPersons(int pageIndex, int pageSize) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject person : page("hrpi_person", pageIndex, pageSize)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("number", person.getString("number"));
                row.put("name", person.getString("name"));
                rows.add(row);
            }
            Map<String, Object> result = new HashMap<>();
            result.put("data", rows);
            result.put("lastPage", (long) pageIndex * pageSize >= DataStore.find("hrpi_person").size());
            return result;
        }

        /** Sets the head picture of the person of that number to an image of the image store. */
        public Map<String, Object> updateHeadPicture(String number, String path) {
            List<DynamicObject> persons = DataStore.find("hrpi_person", new QFilter("number", "=", number));
            if (persons.isEmpty()) {
                return result(false, "No person with the number " + number + ".");
            }
            if (path == null || !FileServiceFactory.getImageFileService().exists(path)) {
                return result(false, "No picture at " + path + ".");
            }
            DynamicObject person = persons.get(0);
            person.set("headpicture", path);
            DataStore.save(person);
            return result(true, null);
        }
    }

    /** The HR contract app's service (host entity hr_contract). */
    public static final class ContractService {

        /**
         * A page (from 1) of the contracts as maps {id, number, empnumber, name, protocoltype} under
         * data.data, code "200"; past the last contract code "202" (no more data).
         */
        public Map<String, Object> listContracts(int pageIndex, int pageSize) {
            List<DynamicObject> contracts = page("hr_contract", pageIndex, pageSize);
            Map<String, Object> result = new HashMap<>();
            if (contracts.isEmpty()) {
                result.put("code", "202");
                return result;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject contract : contracts) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", contract.getPkValue());
                row.put("number", contract.getString("number"));
                row.put("empnumber", contract.getString("empnumber"));
                row.put("name", contract.getString("name"));
                row.put("protocoltype", contract.getString("protocoltype"));
                rows.add(row);
            }
            Map<String, Object> data = new HashMap<>();
            data.put("data", rows);
            result.put("code", "200");
            result.put("data", data);
            return result;
        }

        /**
         * Attaches a file of the attachment store to a contract. The map holds id, number,
         * protocolType, fileId (the path), fileName, extName, fileSize.
         */
        public Map<String, Object> attachFile(Map<String, Object> file) {
            Object id = file.get("id");
            DynamicObject contract = id == null ? null : DataStore.get("hr_contract", id);
            if (contract == null) {
                List<DynamicObject> byNumber = DataStore.find("hr_contract", new QFilter("number", "=", file.get("number")));
                contract = byNumber.isEmpty() ? null : byNumber.get(0);
            }
            if (contract == null) {
                return result(false, "No contract " + file.get("number") + ".");
            }
            Object path = file.get("fileId");
            if (path == null || !FileServiceFactory.getAttachmentFileService().exists(path.toString())) {
                return result(false, "No file at " + path + ".");
            }
            contract.set("attachment", path.toString());
            contract.set("attachmentname", file.get("fileName") == null ? null : file.get("fileName").toString());
            contract.set("attachmentsize", file.get("fileSize") instanceof Number ? ((Number) file.get("fileSize")).longValue() : null);
            DataStore.save(contract);
            return result(true, null);
        }
    }

    /**
     * The HR common app's data-permission service: a user's data rules on an entity, from the host data
     * perm_datarule (user, entity, permitem, field, compare, value). An administrator, or a user with no
     * rule on the entity, is not restricted (null); several rules widen each other (or). A rule it
     * cannot read (an unknown compare) makes the call fail.
     */
    public static final class DataPermissionService {

        private static final List<String> RULE_COMPARES = java.util.Arrays.asList("=", "<>", "!=", ">", ">=", "<",
            "<=", "in", "not in", "like", "not like", "is null", "is not null");

        /** The data rule of a user on an entity for a permission item, as a filter; null = no restriction. */
        public QFilter getDataRule(Long userId, String appId, String entityNumber, String permItemId,
                                   Map<String, Object> params) {
            if (userId == null || PermissionServiceHelper.isAdminUser(userId)) {
                return null;
            }
            QFilter rule = null;
            for (DynamicObject row : DataStore.find("perm_datarule", new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityNumber))) {
                String item = row.getString("permitem");
                if (item != null && !item.isEmpty() && !item.equals(permItemId)) {
                    continue;
                }
                String compare = row.getString("compare") == null || row.getString("compare").isEmpty()
                    ? "=" : row.getString("compare");
                if (!RULE_COMPARES.contains(compare.toLowerCase(java.util.Locale.ROOT))) {
                    throw new KDBizException("Data rule " + row.getPkValue() + " cannot be read: unknown compare \""
                        + compare + "\".");
                }
                Object value = row.getString("value");
                if ("in".equalsIgnoreCase(compare) || "not in".equalsIgnoreCase(compare)) {
                    value = value == null ? new String[0] : value.toString().split(",");
                }
                QFilter filter = new QFilter(row.getString("field"), compare, value);
                rule = rule == null ? filter : rule.or(filter);
            }
            return rule;
        }
    }
}
