/*
 * Checks attachment templates before they are saved and adds an error message to each entity that
 * fails. The checks run in a fixed order for each entity: the template number's format, the parser
 * plugin class, the seal-recognition settings, the PDF page scope, and finally unique audit
 * element numbers and names within each group. A failed number, plugin, seal-element or page-scope
 * check ends that entity's checks with continue. Missing seal vendor and page-count errors do not
 * stop the checks, so they can pile up with later ones. The two static helpers keep no state and
 * are shared by these checks.
 */
package kd.fi.fgptas.opplugin.audit.attachtemplate;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.common.enums.SealPageOption;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;

/**
 * 附件模板保存校验器
 *
 * @see AbstractValidator
 */
public class AttachTemplateSaveValidator extends AbstractValidator {

	private static final String FILE_TYPE_TEXT ="2";

	@Override
	public void validate() {


		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities.length > 0) {
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject attachTemplate = dataEntity.getDataEntity();

				String number = attachTemplate.getString("number");

				// 编号不符合规范的校验
				if (!checkEngLetter(number)) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("编号不符合规范，请采用英文字母、数字和下划线命名。",
									"AttachTemplateSaveValidator_0", "fi-fgptas-opplugin"));
					continue;
				}

				// 实例化审核要素获取插件并判断是否为IAuditElementParser的实现类
				String plugin = attachTemplate.getString("transplugin");
				if (StringUtils.isNotEmpty(plugin)){
					try {
						// The plugin string must be a fully qualified class name with an
						// accessible no-argument constructor. The instance is created only to test
						// its type and is then dropped.
						Class<?> pluginClass = Class.forName(plugin);
						Object instance = pluginClass.newInstance();
						if (!(instance instanceof IAuditElementParser)) {
							// 提示错误信息
							this.addErrorMessage(dataEntity, ResManager.loadKDString("插件不是IAuditElementParser的实现类。",
									"AttachTemplateSaveValidator_3", "fi-fgptas-opplugin"));
							continue;
						}
					} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
						// 提示错误信息
						this.addErrorMessage(dataEntity, ResManager.loadKDString("实例化插件失败。",
								"AttachTemplateSaveValidator_4", "fi-fgptas-opplugin"));
						// A class that cannot be found or constructed gets the same message, and
						// the remaining checks for this entity are skipped.
						continue;
					}
				}


				// 校验是否开启印章识别
				boolean isSealOcr = attachTemplate.getBoolean("issealocr");

				// Vendor, page and element rules for seals apply only when seal recognition is
				// switched on.
				if (isSealOcr){
					// 校验是否选择印章识别OCR厂商
					DynamicObject sealOcrSys = attachTemplate.getDynamicObject("sealocrsys");
					if (sealOcrSys == null){
						this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写印章识别OCR厂商。",
								"AttachTemplateSaveValidator_6", "fi-fgptas-opplugin"));
					}

					// 校验印章页码
					String pageOptions = attachTemplate.getString("pageoptions");
					if (StringUtils.isEmpty(pageOptions)){
						this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择印章识别页码。",
								"AttachTemplateSaveValidator_7", "fi-fgptas-opplugin"));
					} else {
						// A page count of zero is treated as not filled in.
						int prePage = attachTemplate.getInt("prepage");
						int lastPage = attachTemplate.getInt("lastpage");
						// First-and-last needs both counts, first needs only prepage, and last
						// needs only lastpage. Any other option code gets no page-count check.
						if (SealPageOption.FIRST_AND_LAST.getCode().equals(pageOptions)) {

							if (prePage == 0){
								this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写印章识别前N页。",
										"AttachTemplateSaveValidator_8", "fi-fgptas-opplugin"));
							}
							if (lastPage == 0){
								this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写印章识别后N页。",
										"AttachTemplateSaveValidator_9", "fi-fgptas-opplugin"));
							}
						} else if (SealPageOption.FIRST.getCode().equals(pageOptions)) {

							if (prePage == 0){
								this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写印章识别前N页。",
										"AttachTemplateSaveValidator_8", "fi-fgptas-opplugin"));
							}
						} else if (SealPageOption.LAST.getCode().equals(pageOptions)){
							if (lastPage == 0){
								this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写印章识别后N页。",
										"AttachTemplateSaveValidator_9", "fi-fgptas-opplugin"));
							}
						}
					}

					// 开启印章识别时，要求至少配置一个非印章类的审核要素，否则保存失败
					DynamicObjectCollection auditElementEntry = attachTemplate.getDynamicObjectCollection("entryentity");
					// anyMatch returns false on an empty collection, so a template with no audit
					// elements fails just as one with only "sealentry" rows does.
					boolean hasAnyOtherAuditElement = auditElementEntry.stream()
							.anyMatch(entry -> !"sealentry".equals(entry.getString("auditelementgroupno")));
					if (!hasAnyOtherAuditElement) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString(
								"当前审核要素分录中仅包含印章类要素。开启\"印章识别\"功能时，" +
										"需至少配置一个非印章审核要素（如发票号码、金额、日期等），" +
										"请补充后再保存。若无需提取印章，请关闭“印章识别”。",
								"AttachTemplateSaveValidator_11", "fi-fgptas-opplugin"));
						// Skipping here means the PDF page scope and the duplicate checks are not
						// run for this entity.
						continue;
					}
				}

				//校验PDF页码
				String pdfPageScope = attachTemplate.getString("pdfpagescope");
				if (StringUtils.isNotEmpty(pdfPageScope)) {
					boolean validPageRange = isValidPageRange(pdfPageScope);
					if (!validPageRange){
						// 提示错误信息
						this.addErrorMessage(dataEntity, ResManager.loadKDString(
								"PDF文件提取页码范围输入无效，请按提示输入，" +
										"不要输入0、负数、特殊字符、重复页码等。",
								"AttachTemplateSaveValidator_10", "fi-fgptas-opplugin"));
						continue;
					}
				}

				// Maps each group's basedata id to its display name, which is used only to name
				// the group in error messages.
				Map<Long, String> groupNameMap = new HashMap<>(); // 创建 MAP，用于存储分组和分组名称

				DynamicObjectCollection auditElementGroupCollection = (DynamicObjectCollection) attachTemplate.get("auditelementgroup"); // 审核要素分组分录
				if (auditElementGroupCollection != null && !auditElementGroupCollection.isEmpty()) {
					groupNameMap = auditElementGroupCollection.stream()
							.collect(Collectors.toMap(group -> {
								DynamicObject basedataId = group.getDynamicObject("fbasedataid"); // 从 "fbasedataid" 获取 dynamic
								return basedataId.getLong("id"); // 获取 "id" 作为 key
							}, group -> {
								DynamicObject basedataId = group.getDynamicObject("fbasedataid");
								return basedataId.getString("name"); // 获取 "name" 作为 value
							}));
				}

				DynamicObjectCollection entryEntities = attachTemplate.getDynamicObjectCollection("entryentity"); // 审核要素条目
				if (entryEntities != null && !entryEntities.isEmpty()) {
					// Splits the elements by group id, so duplicate numbers and names are judged
					// only within a group.
					Map<Long, List<DynamicObject>> auditElementGroupMap = entryEntities.stream().collect(Collectors.groupingBy(auditElement -> auditElement.getLong("auditelementgroupid")));


					// A single flag for all groups: the first bad element in any group stops the
					// checks for the whole template, so it reports at most one element error.
					boolean isValid = true;
					for (Map.Entry<Long, List<DynamicObject>> entry : auditElementGroupMap.entrySet()) {
						List<DynamicObject> value = entry.getValue();
						// Fresh sets for each group, so the same number or name may appear again
						// in another group.
						Set<String> numberSet = new HashSet<>();
						Set<String> nameSet = new HashSet<>();
						for (DynamicObject auditElement : value) {
							String auditElementNo = auditElement.getString("auditelementno");
							String auditElementName = auditElement.getString("auditelementname");
							Long groupId = auditElement.getLong("auditelementgroupid");
							String name = groupNameMap.get(groupId); // 根据 groupId 从 groupNameMap 中获取分组名称

							if (!checkEngLetter(auditElementNo)) {
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
										"分组“%1$s”的审核要素编号“%2$s”不符合规范，请采用英文字母、数字和下划线命名。",
										"AttachTemplateSaveValidator_1", "fi-fgptas-opplugin"), name, auditElementNo));
								isValid = false;
								break;
							}

							if (numberSet.contains(auditElementNo)) {
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
										"分组“%1$s”的审核要素编号“%2$s”重复。",
										"AttachTemplateSaveValidator_2", "fi-fgptas-opplugin"), name, auditElementNo));
								isValid = false;
								break;
							}
							if (nameSet.contains(auditElementName)) {
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
										"分组“%1$s”的审核要素名称“%2$s”重复。",
										"AttachTemplateSaveValidator_5", "fi-fgptas-opplugin"),name, auditElementName));
								isValid = false;
								break;
							}

							// Values are recorded only after passing the checks. For numbers A, B,
							// A in one group, the third row reports A as a duplicate.
							numberSet.add(auditElementNo);
							nameSet.add(auditElementName);
						}

						if (!isValid) {
							break;
						}
					}
				}
			}
		}

	}



	/**
	 * 检查字符串是否以英文字母开头，并且仅包含英文字母、数字和下划线。
	 * @param text 待检查的字符串
	 * @return 如果字符串为空或符合规则，则返回 true；否则返回 false
	 */
	private static boolean checkEngLetter(String text) {

		// 检查字符串是否为空
		if (text == null || text.isEmpty()) {
			// An empty value is accepted on purpose, so a blank field is never reported by this
			// format check.
			return true;
		}

		// 正则表达式：
		// ^ 表示匹配字符串的开始
		// [a-zA-Z] 表示第一个字符必须是英文字母
		// [a-zA-Z0-9_]* 表示后续字符可以是字母、数字或下划线
		// $ 表示匹配字符串的结束
		String eng = "^[a-zA-Z][a-zA-Z0-9_]*$";

		// 创建正则表达式模式
		Pattern pattern = Pattern.compile(eng);

		// 创建匹配器
		Matcher matcher = pattern.matcher(text);

		// 如果匹配成功，则返回 true；否则返回 false
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 校验页码范围：以逗号分隔的页码或页码区间，页码在1到1000之间且不重复
	 */
	private static boolean isValidPageRange(String input) {
		if (StringUtils.isEmpty(input)) {
			return true;
		}
		// The page scope is trimmed, and each part is trimmed again below, so spaces around commas
		// and dashes are allowed.
		input = input.trim();

		// Each set bit marks a page already claimed. Only indexes 1 to 1000 are used, which the
		// bounds checks below enforce.
		final BitSet pageBits = new BitSet(1001);
		// The limit of -1 keeps trailing empty parts, so "1,2," yields an empty last part and is
		// rejected.
		final String[] parts = input.split(",", -1);

		try {
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i].trim();

				// 快速判断空字符串
				if (part.isEmpty()) return false;

				if (part.contains("-")) {
					// 处理范围
					final String[] range = part.split("-");
					if (range.length != 2) return false;

					final int start = Integer.parseInt(range[0].trim());
					final int end = Integer.parseInt(range[1].trim());

					// 处理范围
					if (start >= end || start > 1000 || end > 1000 || start < 1) return false;
					// Rejects overlap with pages already claimed. For "1-5,4-8", pages 1 to 5 are
					// set first, then get(4, 9) finds 4 and 5 set, so the result is false.
					if (pageBits.get(start, end + 1).cardinality() > 0) return false;
					pageBits.set(start, end + 1);
				} else {
					// 处理单个页码
					final int page = Integer.parseInt(part.trim());
					if (page > 1000 || page < 1) return false;
					// Catches repeats such as "2,2" or "1-3,2".
					if (pageBits.get(page)) return false;
					pageBits.set(page);
				}
			}
			return true;
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

}
