/*
 * Exported report: choosing the tab of a group (of cases) in one section shows that group in
 * every section, so that the sections can be read one after the other for the same group.
 */
$(function () {
	// the tabs of the groups are named kind_TYPE_group_section
	var groupTab = /^([a-z]+)_([A-Z_]+)_(\d+)_(\d+)$/;
	$('a[data-toggle="tab"]').on('shown.bs.tab', function (event) {
		var shown = groupTab.exec($(event.target).attr('aria-controls'));
		if (!shown) {
			return;
		}
		$('a[data-toggle="tab"]').each(function () {
			var other = groupTab.exec($(this).attr('aria-controls'));
			if (other && other[1] === shown[1] && other[3] === shown[3] && !$(this).parent().hasClass('active')) {
				$(this).tab('show');
			}
		});
	});
});
