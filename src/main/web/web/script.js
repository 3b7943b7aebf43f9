// Shows the page at url in a dialog; a form in it is posted in place and the answer shown there.
function loadDialog(url, title) {
    var dialog = document.getElementById('dialog');
    if (!dialog) {
        dialog = document.createElement('dialog');
        dialog.id = 'dialog';
        dialog.innerHTML = "<b></b> <span class='button' style='float:right' onclick='this.parentNode.close()'>X</span><div></div>";
        dialog.addEventListener('submit', function (e) {
            e.preventDefault();
            show(fetch(e.target.action, {method: 'POST', body: new FormData(e.target)}));
        });
        document.body.appendChild(dialog);
    }
    function show(request) {
        request.then(function (r) { return r.text(); }).then(function (html) { dialog.lastChild.innerHTML = html; });
    }
    dialog.firstChild.textContent = title;
    dialog.lastChild.innerHTML = '';
    show(fetch(url));
    if (!dialog.open) {
        dialog.showModal();
    }
}

function provisioning() {
    alert('This build has no provisioning server.');
}
