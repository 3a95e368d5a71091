/*
 * Exports middle-table list rows to Excel and adds a first column holding each row's
 * initialization error message. beforeDoOperation cancels exports over the row limit.
 * beforeQueryOfExport forces the error-message field into the query. afterQueryOfExport collects
 * each batch's messages into errorList in query order, and afterExportFile rewrites the first
 * sheet with them. When the page cache holds an errorStatus, setFilter narrows the list to that
 * status within a cached id range, and beforeExportFile adds a failure prefix to the file name.
 */
package kd.hrmp.hric.formplugin.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hric.common.constants.msg.MidTableMsgEnum;
import kd.hrmp.hric.common.exception.KDHricException;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description:初始化中间表模版导出列表插件
 */
public class InitMiddleTemplateExportListPlugin extends HRDataBaseList {
	private static final Log LOG = LogFactory.getLog(InitMiddleTemplateExportListPlugin.class);

	/**
	 * Upper bound on rows per export: 20001 rows are refused, while exactly 20000 pass.
	 */
	private static int MAX_EXPORT_SIZE = 20000;
	/**
	 * Holds error messages gathered across afterQueryOfExport batches for afterExportFile to
	 * write; it stays null until the first batch arrives.
	 */
	private List<String> errorList = null;

	/**
	 * 点击操作按钮前的校验
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if ("exportlist".equals(formOperate.getOperateKey())) {
			// Selected rows take precedence over the full list count, so selecting 5 rows of a
			// 50000-row list still exports.
			if (getExportDataCount() > MAX_EXPORT_SIZE) {
				this.getView().showErrorNotification(MidTableMsgEnum.MAX_EXPORT_SIZE.getMsg());
				args.setCancel(true);
			}
		}
	}

	/**
	 * 导出不选择错误信息列,动态添加错误信息列进行查询
	 *
	 * @param e
	 */
	@Override
	public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
		String[] fieldArray = HRStringUtils.split(e.getSelectFields(), ",");
		// A set keeps initerrormsg to a single entry even if the user already chose it, but it
		// does not keep the original field order.
		Set<String> fieldSet = Arrays.stream(fieldArray).collect(Collectors.toSet());
		fieldSet.add("initerrormsg");
		e.setSelectFields(fieldSet.stream().collect(Collectors.joining(",")));
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		if (isErrorDataExport()) {
			IListView listview = (IListView) this.getView();
			BillList billList = listview.getControl("billlistap");
			// Both cache keys are formed from the list control key with a "bdc" or "dc" suffix,
			// and they are removed only when the error filter is about to apply.
			String listDataCountPrefix = String.format("%s_%s", billList.getKey(), "bdc");
			String description = String.format("%s_%s", billList.getKey(), "dc");
			getView().getPageCache().remove(listDataCountPrefix);
			getView().getPageCache().remove(description);
			e.getQFilters().add(getErrorMsgFilter(this.getPageCache().get("errorStatus")));
		}
	}

	@Override
	public void beforeExportFile(BeforeExportFileEvent e) {
		String midTableEntityName = e.getMainEntityType().getDisplayName().toString();
		// The name is cut at the first "hric_". For example, "Payrollhric_x" becomes "Payroll",
		// and a name without "hric_" is kept whole.
		int hricIndex = midTableEntityName.indexOf("hric_");
		if (hricIndex >= 0) {
			midTableEntityName = midTableEntityName.substring(0, hricIndex);
		}
		String fileName = midTableEntityName + "_" + e.getFileName();
		if (isErrorDataExport()) {
			// The localized pattern wraps the already combined entity_file name.
			fileName = String.format(Locale.ROOT, ResManager.loadKDString("校验失败_%s", "InitMiddleTemplateExportListPlugin_1", "hrmp-hric-formplugin"), fileName);
		}
		e.setFileName(fileName);
	}

	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		List<String> exportQueryDataList = Arrays.stream(e.getQueryValues()).map(it -> it.getString("initerrormsg")).collect(Collectors.toList());
		// The first batch replaces the list, and later batches are appended in the order they
		// arrive.
		if (CollectionUtils.isEmpty(errorList)) {
			errorList = exportQueryDataList;
		} else {
			errorList.addAll(exportQueryDataList);
		}

	}

	@Override
	public void afterExportFile(ExportFileEvent e) {
		File file = e.getFile();
		Workbook wb = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		if (file != null && !CollectionUtils.isEmpty(this.errorList)) {
			try {
				fis = new FileInputStream(file);
				wb = new XSSFWorkbook(fis);
				Sheet sheet = wb.getSheetAt(0);
				// The column count comes from row index 2. Every column from 0 to count-1 moves
				// one place right, which frees column 0.
				int columnNum = sheet.getRow(2).getLastCellNum();
				sheet.shiftColumns(0, columnNum - 1, 1);
				// Rows 0-2 get blank cells and row 3 gets the header, so errorList index 0 lands
				// on sheet row 4.
				for (int i = 0; i < 3; i++) {
					sheet.getRow(i).createCell(0).setCellValue("");
				}
				sheet.getRow(3).createCell(0).setCellValue(ResManager.loadKDString("初始化错误信息", "InitMiddleTemplateExportListPlugin_0", "hrmp-hric-formplugin"));
				for (int index = 0; index < errorList.size(); index++) {
					sheet.getRow(index + 4).createCell(0).setCellValue(errorList.get(index));
				}
				// The workbook was fully read from the file before this, so the same file is
				// overwritten with the edited sheet.
				fos = new FileOutputStream(file);
				wb.write(fos);
			} catch (Exception ex) {
				LOG.error(ex);
				// Any failure while reading, shifting or writing is logged and then rethrown as
				// KDHricException.
				throw new KDHricException("export file exception");
			} finally {
				if (wb != null) {
					try {
						wb.close();
					} catch (IOException ex) {
						LOG.error("wb close IOException:", ex.getMessage());
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ex) {
						LOG.error("fis close IOException:", ex.getMessage());
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
						LOG.error("fos close IOException:", ex.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Returns the number of selected rows, or the queried total of the list when nothing is
	 * selected.
	 */
	private int getExportDataCount() {
		int exportDataCount = 0;
		int selectedRowCount = ((ListView) getView()).getSelectedRows().size();
		if (selectedRowCount > 0) {
			exportDataCount = selectedRowCount;
		} else {
			exportDataCount = ((BillList) getView().getControl("billlistap")).queryBillDataCount();
		}
		return exportDataCount;
	}


	/**
	 * startId and endId must be in the page cache as numeric strings, or parseLong throws. For
	 * example, 100 and 200 select ids 100 through 200 inclusive with the given initstatus.
	 */
	private QFilter getErrorMsgFilter(String errorStatus) {
		Long startId = Long.parseLong(this.getPageCache().get("startId"));
		Long endId = Long.parseLong(this.getPageCache().get("endId"));
		QFilter qFilter = new QFilter("initstatus", "=", errorStatus);
		qFilter.and(new QFilter("id", ">=", startId));
		qFilter.and(new QFilter("id", "<=", endId));
		return qFilter;
	}

	/**
	 * Error-export mode is on whenever errorStatus in the page cache is non-empty.
	 */
	private boolean isErrorDataExport() {
		String errorStatus = this.getPageCache().get("errorStatus");
		return HRStringUtils.isNotEmpty(errorStatus);
	}
}
