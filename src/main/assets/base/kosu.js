/* Page side of the homework pages: HomeworkActivity calls these functions and the page answers
   through JsAndroid.kosu_js_function(code, value). A task's answer is the value of the element
   with id "answer"; elements "hint" and "image" are shown or hidden on request; an element
   "viewreport" (front page) shows only when the homework has a report. */
var kosuValues = '';

function kosuEl(id) { return document.getElementById(id); }
function kosuSend(code, value) { if (window.JsAndroid) JsAndroid.kosu_js_function(code, String(value)); }
function kosuShow(id, show) { var e = kosuEl(id); if (e) e.style.display = show ? 'block' : 'none'; }
/* links of the pages: startactivity, submit, viewreport, gotofullscreen, gotowindow */
function kosuCommand(name) { location.href = 'command://' + name; }

function initTask() { kosuValues = ''; }
function initTaskDefaults() { kosuShow('hint', false); kosuShow('image', false); }

function setTaskValues(values) {
	kosuValues = values || '';
	var a = kosuEl('answer');
	if (a) a.value = kosuValues;
	var r = kosuEl('viewreport');
	if (r) {
		var id = '';
		try { id = JSON.parse(kosuValues).report_UID || ''; } catch (e) {}
		r.style.display = id ? '' : 'none';
	}
}

/* 5: the task's values as a string */
function getTaskValues() { var a = kosuEl('answer'); kosuSend(5, a ? a.value : kosuValues); }
/* 6: "1" when the answer is filled in (or the page asks for none), else "0" */
function canSubmit() { var a = kosuEl('answer'); kosuSend(6, (!a || a.value.trim() != '') ? '1' : '0'); }
/* 7 and 8: "1" when the page has a hint / an image */
function hasHint() { kosuSend(7, kosuEl('hint') ? '1' : '0'); }
function hasImage() { kosuSend(8, kosuEl('image') ? '1' : '0'); }
function handleHint(show) { kosuShow('hint', show); }
function handleImage(show) { kosuShow('image', show); }

/* step 0 before, 1 after the app's bars change; windowed 0 = full screen, 1 = window */
var kosuFullscreen = false;
function screenChangeUpdate(step, windowed) { if (step == 1) kosuFullscreen = (windowed == 0); }

window.addEventListener('load', function () { kosuCommand('loaded'); });
