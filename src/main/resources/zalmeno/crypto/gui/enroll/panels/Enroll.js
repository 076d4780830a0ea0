// A desktop window: no browser context menu.
document.addEventListener('contextmenu', function (e) { e.preventDefault(); });
